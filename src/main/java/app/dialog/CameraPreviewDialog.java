/*
 * Shows a captured photo and waits for a GPS fix, then turns the photo into an annotated copy that
 * can be sent with the fix. Each fix updates the coordinate text and starts a StaticMapLoader
 * thread. That thread downloads a Google Static Maps image and reverse-geocodes the fix. It then
 * draws a map strip and a caption banner along the bottom of a copy of the photo, displays the
 * copy, and stores it as Base64 JPEG in imageBase64. The send button wraps the repository item at
 * position, imageBase64 and the fix in a TrackingEnvelope and writes its JSON to App.instance.
 * Code outside this class calls notifySent once the send is confirmed, which closes the dialog.
 */
package app.dialog;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.format.DateFormat;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import app.tracking.CarPayload;
import app.tracking.LocationPayload;
import app.tracking.ProjectInfo;
import app.tracking.TrackingData;
import app.tracking.TrackingEnvelope;
import app.ui2.CameraPhotoAdapter;
import app.sync.App;
import network.ConnectivityHelper;
import app.util.ToastUtil;

import com.valneza.akomedia.MainActivity;
import com.valneza.akomedia.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import data.CategoryRepository;

public class CameraPreviewDialog extends DialogFragment {
    /**
     * Shows "searching" text until the first fix, then the latitude and longitude.
     */
    private TextView coordinatesText; //des_preview1
    /**
     * Shows the size of the original image first, then the size of the annotated JPEG once a
     * loader finishes.
     */
    private TextView sizeText; // des_preview2
    private final Bitmap sourceBitmap;
    /**
     * The annotated composite, replaced by every loader run. The preview and imageBase64 are both
     * taken from it.
     */
    private Bitmap mapBitmap;
    /**
     * Index used both into CategoryRepository's items and for photoAdapter.notifyItemChanged, so it must stay
     * valid for both.
     */
    private final int position;
    /**
     * Stays null until a loader finishes; the send button reads whatever value it holds at the
     * moment of the press.
     */
    private String imageBase64;
    private final CameraPhotoAdapter photoAdapter;
    private ImageView previewImage; //image_preview
    /**
     * Used only for the size label. As a Base64 string it is about 4/3 the length of the raw
     * bytes.
     */
    private final String encodedSource;
    private LocationManager locationManager;
    /**
     * The most recent fix, written by the listener. Both the loader and the send read it.
     */
    private Location location;
    /** Used when the framework re-creates the dialog: the photo is gone, so onCreate closes it. */
    public CameraPreviewDialog() {
        this(null, new byte[0], -1, null);
    }
    public CameraPreviewDialog(Bitmap bitmap, byte[] byts, int index, CameraPhotoAdapter adapter) {
        this.photoAdapter = adapter;
        this.sourceBitmap = bitmap;
        this.position = index;
        this.encodedSource = Base64.encodeToString(byts, Base64.DEFAULT);
    }

    private void finishSending() {
        // Runs on the UI thread via notifySent, so the adapter call, the toast and dismiss() all happen
        // on the main thread.
        if (photoAdapter != null) photoAdapter.notifyItemChanged(position);
        ToastUtil.showMessage(((MainActivity) getActivity()).displayLayout, "\uD83D\uDDFA ส่งพิกัดรูป \uD83D\uDDBC สำเร็จแล้ว \uD83D\uDC69\u200D\uD83D\uDCBC ค่ะ!", 3, true);
        dismiss();
    }

    /**
     * Each GPS update is stored and then passed on through a post to coordinatesText. Disabling
     * the provider asks MainActivity to open location settings.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location locations) {
            location = locations;
            // Posting defers onLocationFound until the coordinates view is attached and ready for
            // UI work.
            coordinatesText.post(this::locationFound);
        }

        private void locationFound() {
            onLocationFound();
        }

        @Override
        public void onProviderDisabled(String provider) {
            if (getView() != null && getActivity() != null) {
                // Posted through getView() and guarded by both getView() and getActivity() being non-null, so a detached
                // dialog never casts getActivity() to MainActivity.
                getView().post(this::openLocationSettings);
            }
        }

        private void openLocationSettings() {
            ((MainActivity) getActivity()).requestLocationSettings();
        }

        @Override
        public void onProviderEnabled(String provider) {

        }
    };

    private void sendGpsImage(Button button, View view, View v) {
        TrackingData data = new TrackingData();
        // The same repository entry feeds both ProjectInfo and CarPayload. The CarPayload is
        // paired with the annotated image, not the original bytes.
        ProjectInfo info = new ProjectInfo(CategoryRepository.getInstance().getData().categories.get(position), false);
        data.setProject(info);
        data.setCarData(new CarPayload(CategoryRepository.getInstance().getData().categories.get(position), imageBase64));
        // The envelope carries the current location field as it stands, so a press before the
        // first fix sends it while it is still null.
        data.setCenter(new LocationPayload(location, 0.0));

        TrackingEnvelope envelope = new TrackingEnvelope(data);

        // Both checks must pass: the device needs some network transport and the helper must also
        // report the connection as fast. Otherwise nothing is sent.
        if (!ConnectivityHelper.getInstance().isConnected() || !ConnectivityHelper.getInstance().isReady()) {
            ToastUtil.showError(view, "\uD83D\uDDFA ส่งพิกัดรูป \uD83D\uDDBC ไม่สำเร็จ เชื่อมต่ออินเตอร์เน็ตใหม่ค่ะ!", 3, false);
            return;
        }

        if (App.instance != null && App.instance.isOpen()) {
            // The button is disabled so the envelope cannot be queued twice. Nothing in this class
            // re-enables it; notifySent closes the dialog instead.
            button.setText("กรุณารอ...");
            button.setEnabled(false);
            App.instance.send(envelope.toJson());
        } else {
            ToastUtil.showError(view, "\uD83D\uDDFA ส่งพิกัดรูป \uD83D\uDDBC ไม่สำเร็จ การเชื่อมต่อถูกตัดขาดค่ะ!", 3, false);
        }
    }

    public void onLocationFound() {
        if (getView() != null) {
            getView().post(this::showLocation);
        }
    }

    private void showLocation() {
        // Uses the default locale. Latitude and longitude are boxed doubles, so %s prints their
        // full Double.toString form.
        String location_info = String.format(Locale.getDefault(),
                "ละติจูด: %s \nลองจิจูด %s",
                location.getLatitude(), location.getLongitude());
        coordinatesText.setText(location_info);
        // A new loader starts on every fix. With the 5 s / 10 m update limits, a moving device can
        // have several downloads in flight, and the last one to finish overwrites the composite.
        new StaticMapLoader(getView().findViewById(R.id.layout_button)).start();
    }

    public void notifySent() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(this::finishSending);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (sourceBitmap == null) dismiss();
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @SuppressLint("MissingPermission")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The screen-on flag keeps the display awake while waiting for a fix and the map download;
        // onDetach clears it.
        if (getActivity() != null) getActivity().getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (getDialog() != null){
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        View view = inflater.inflate(R.layout.preview_image_camera, container, false);
        previewImage = view.findViewById(R.id.image_preview);
        previewImage.setImageBitmap(sourceBitmap);

        Button sentButton = view.findViewById(R.id.sent_gps_image);
        sentButton.setText(R.string.sent_image_gps);
        sentButton.setEnabled(true);
        sentButton.setOnClickListener(v -> sendGpsImage(sentButton, view, v));

        coordinatesText = view.findViewById(R.id.des_preview1);
        coordinatesText.setText("กำลังค้นหา GPS ตำแหน่งที่ตั้ง...");
        if (getActivity() != null) {
            // Both fine and coarse permission are required. Without them no listener is registered
            // here, so the coordinate text stays at its searching message and no loader runs.
            if (
                    ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
            ) {
                locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                // Updates arrive at most every 5000 ms and only after moving at least 10 metres.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, locationListener);
            } else {
                ((MainActivity) getActivity()).requestPermissionsIfNeeded();
            }
        }
        sizeText = view.findViewById(R.id.des_preview2);
        // For example, 300,000 raw bytes encode to 400,000 Base64 characters plus line breaks,
        // about 405,264 in total, and integer division by 1024 gives 395 KB.
        sizeText.setText(String.format(Locale.getDefault(), "ขนาดรูป %s KB", encodedSource.length() / 1024));

        // The view fades in over 500 ms while it slides up from 2000 px below over 1000 ms.
        ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f).setDuration(500).start();
        ObjectAnimator.ofFloat(view,View.TRANSLATION_Y,2000,0).setDuration(1000).start();
        return view;
    }

    @Override
    public void onDetach() {
        if (getActivity() != null) getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDetach();
        // หยุดตัวฟัง location
        if (locationManager != null) {
            // Removing updates stops new fixes, so no further loaders start after this point. A
            // loader that is already running still finishes.
            locationManager.removeUpdates(locationListener);
        }
        if (locationManager != null) locationManager = null;
        if (locationListener != null) locationListener = null;
    }

    /**
     * Builds the annotated composite off the main thread. Network and geocoding run here, while
     * the drawing of the banner text and the JPEG encoding are posted to the UI thread.
     */
    private class StaticMapLoader extends Thread {
        private final LinearLayout layout;

        public StaticMapLoader(LinearLayout layout) {
            this.layout = layout;
        }
        private String formatPhotoDate(long timeMillis) {
            // ใช้ Calendar สำหรับการแปลงตามปฏิทิน พ.ศ.
            Calendar calendar = Calendar.getInstance(new Locale("th", "TH")); // กำหนด Locale เป็นไทย
            calendar.setTimeInMillis(timeMillis);

            // สร้างข้อความด้วย format 'วันที่ เดือน' ภาษาไทย
            String monthName = DateFormat.format("dd MMMM", calendar).toString();
            // The year is shifted by 543 to the Buddhist Era, so a Gregorian year Y prints as Y +
            // 543, while day, month name and time come from the same calendar.
            String yearInBE = String.valueOf(Integer.parseInt(DateFormat.format("yyyy", calendar).toString()) + 543);
            String timeInBE = DateFormat.format("HH:mm:ss", calendar).toString();

            return String.format(Locale.getDefault(),
                    "รูปถ่ายวันที่ %s %s เวลา - %s น.",
                    monthName, yearInBE, timeInBE);
        }
        @Override
        public void run() {
            super.run();
            try {
                boolean validate = (sourceBitmap.getWidth() > 1000 && sourceBitmap.getHeight() > 1000);
                // ความสูงของแถบแผนที่และข้อความด้านล่างรูป
                int scale_v = ((sourceBitmap.getWidth() > sourceBitmap.getHeight()) ? sourceBitmap.getHeight() / 4 : sourceBitmap.getHeight() / 6);
                // The map is twice as wide as it is tall, matching the 2:1 ratio of the requested
                // 640x320 image. At scale 2 that image decodes as 1280x640 before it is resized.
                int mSpace = scale_v*2;
                int large_sp = sourceBitmap.getWidth() - mSpace;

                String latlon = location.getLatitude() + "," + location.getLongitude();
                String params =
                        "center=" + latlon +
                                "&zoom=18" +
                                "&size=640x320" +
                                "&scale=2" +
                                "&markers=size:mid%7Ccolor:red%7C" + latlon +
                                "&language=TH";

                URL url = new URL("https://maps.googleapis.com/maps/api/staticmap?" + params + "&key=YOUR_MAPS_API_KEY");
                final HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                Bitmap decodedMap;
                try (InputStream input = connection.getInputStream()) {
                    decodedMap = BitmapFactory.decodeStream(input);
                } finally {
                    connection.disconnect();
                }
                Bitmap staticMap = Bitmap.createScaledBitmap(decodedMap, mSpace, scale_v, false);

                // The photo is copied onto a new ARGB_8888 bitmap, so sourceBitmap itself is never
                // drawn on and stays as the base for later runs.
                Bitmap mutableBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(mutableBitmap);
                canvas.drawBitmap(sourceBitmap, 0, 0, null);

                final Paint paint = new Paint();
                paint.setAntiAlias(true);
                canvas.drawBitmap(staticMap, 0, sourceBitmap.getHeight() - scale_v, paint);

                List<Address> addresses;
                // The layout's context stays set after the dialog is dismissed, unlike getContext().
                Geocoder geocoder = new Geocoder(layout.getContext(), new Locale("th", "TH"));

                // A geocoding failure is caught here and turned into a null list, so the map is
                // still drawn and the banner falls back to its fixed text.
                try {
                    addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                } catch (IOException ioException) {
                    addresses = null;
                    ioException.printStackTrace();
                }
                List<Address> finalAddresses = addresses;

                // Nothing is drawn, shown or encoded when getActivity() is null. In that case mapBitmap and
                // imageBase64 keep their earlier values.
                if (getActivity() != null) getActivity().runOnUiThread(() -> {

                    TextPaint textPaint = new TextPaint();
                    textPaint.setColor(Color.WHITE);
                    textPaint.setTextAlign(Paint.Align.CENTER);
                    // Photos larger than 1000 px on both sides get text about three times larger:
                    // 90 instead of 30.
                    textPaint.setTextSize((validate) ? 90f : 30f);
                    textPaint.setAntiAlias(true);
                    textPaint.setUnderlineText(false);
                    textPaint.setShadowLayer(5.0f,10.0f,10.0f, Color.BLACK);
                    textPaint.isLinearText();

                    Bitmap mBitmapBanner = Bitmap.createBitmap(sourceBitmap.getWidth() - mSpace, scale_v, Bitmap.Config.ARGB_8888);
                    Canvas mBitCanvas = new Canvas(mBitmapBanner);
                    mBitCanvas.drawColor(Color.argb(50, 0, 0, 0));

                    if (finalAddresses != null && !finalAddresses.isEmpty() && !finalAddresses.get(0).getAddressLine(0).isEmpty()) {
                        // Addresses longer than 90 characters shrink to 70 or 25 so they fit
                        // better in the banner; shorter ones keep 90 or 30.
                        textPaint.setTextSize((finalAddresses.get(0).getAddressLine(0).length() > 90) ? (validate)  ? 70 : 25 : (validate)? 90 : 30);
                        StaticLayout staticLayout = new StaticLayout(finalAddresses.get(0).getAddressLine(0) ,textPaint, large_sp - 50, Layout.Alignment.ALIGN_NORMAL,1f,0f, false);
                        mBitCanvas.save();
                        // The text is centred at large_sp/2, and the wrap width is large_sp - 50.
                        // For a 750-high banner the address starts at y = 75.
                        mBitCanvas.translate(large_sp/2f, scale_v/10f); //กำหนดตำแหน่ง x y canvas
                        staticLayout.draw(mBitCanvas);
                        mBitCanvas.restore();
                        // ข้อความ วัน/เวลาของรูปนั้น จะ สร้าง staticLayout ขึ้นมาใหม่
                        textPaint.setTextSize((validate) ? 90f : 30f);
                        textPaint.setColor(Color.rgb(204, 255, 102));
                        // The paint goes back to full size and switches to a light green colour
                        // before the capture time of the fix is laid out.
                        staticLayout = new StaticLayout(formatPhotoDate(location.getTime()) ,textPaint, large_sp - 50, Layout.Alignment.ALIGN_NORMAL,1f,0f, false);
                        // This runs after restore, so the offset is measured from the banner's
                        // origin: for scale_v 750 the date starts near y = 577.
                        mBitCanvas.translate(large_sp/2f, (float) (scale_v/1.3));
                        staticLayout.draw(mBitCanvas);
                    } else {
                        mBitCanvas.drawText("\u0e44\u0e21\u0e48\u0e17\u0e23\u0e32\u0e1a\u0e0a\u0e37\u0e48\u0e2d\u0e15\u0e48\u0e33\u0e41\u0e2b\u0e19\u0e48\u0e07 !!!",large_sp/2f,50f,textPaint);
                    }
                    // The banner sits to the right of the map strip, starting at x equal to the
                    // map width, at the same bottom offset.
                    canvas.drawBitmap(mBitmapBanner, staticMap.getWidth(),sourceBitmap.getHeight() - scale_v,paint);

                    mapBitmap = mutableBitmap;
                    if (previewImage != null) previewImage.post(this::showMapBitmap);

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // JPEG quality 30 keeps the Base64 payload small. The new size label shows the
                    // result of that compression.
                    mapBitmap.compress(Bitmap.CompressFormat.JPEG, 30, baos);
                    imageBase64 = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);

                    final String sizeTextmapBM =  String.format(Locale.getDefault(), "ขนาดรูป %s KB", imageBase64.length() / 1024);
                    sizeText.post(() -> showSizeText(sizeTextmapBM));
                    // The button bar animates only when it is still invisible, so later fixes
                    // update the image without sliding the bar in again.
                    if (layout != null) layout.post(this::animateLayoutIn);
                });

            } catch (final IOException e) {
                // Only I/O failures from the URL, connection or stream reach this handler, and the
                // message is shown as an error toast on the bar.
                if (layout != null) layout.post(()-> showError(e));
            }
        }

        private void animateLayoutIn() {
            if (layout.getVisibility() == View.INVISIBLE) {
                layout.setVisibility(View.VISIBLE);
                ObjectAnimator.ofFloat(layout, View.TRANSLATION_Y, 500f, 0f)
                        .setDuration(1000)
                        .start();
            }
        }

        private void showMapBitmap() {
            previewImage.setImageBitmap(mapBitmap);
        }

        private void showSizeText(String sd) {
            sizeText.setText(sd);
        }

        private void showError(IOException e) {
            ToastUtil.showError(layout,"Error: " + e.getMessage(), 1,false );
        }
    }
}
