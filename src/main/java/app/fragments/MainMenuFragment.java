/*
 * Serves as the app's home screen: it locks portrait, starts the shared connection, keeps a
 * next-midnight timestamp in UserPrefs and, when both location permissions are granted, takes GPS
 * updates into lastLocation. Menu buttons lead to other fragments, the shared-link dialog or the
 * sign-out dialog through MainActivity. A CameraPhotoAdapter fills the photo list.
 * processSelectedImage reads the adapter's image URI, turns the bitmap upright by its EXIF tag,
 * compresses it and opens a preview dialog with the adapter's selected index. onPhotosChanged
 * rebuilds the adapter, and the location listener is removed and dropped in onDetach.
 */
package app.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valneza.akomedia.MainActivity;
import com.valneza.akomedia.R;

import app.sync.App;
import app.settings.UserPrefs;
import app.dialog.CameraPreviewDialog;
import app.dialog.SignOutDialog;
import app.ui2.CameraPhotoAdapter;
import app.util.ToastUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

public class MainMenuFragment extends Fragment {
    private RecyclerView photoList;
    private LocationManager locationManager;
    private Location lastLocation;
    private LocationListener locationListener;

    public MainMenuFragment() {
        // The listener is built in the constructor so it exists before onCreateView registers it
        // with the location manager.
        locationListener = new LocationListener() {
            @Override
            public void onProviderDisabled(String provider) {
                // Posted through the view so the settings request runs on the view's thread, and
                // skipped when the fragment is detached.
                if(getView() != null && getActivity() != null) {
                    getView().post(this::showGpsPrompt);
                }
            }

            private void showGpsPrompt() {
                ((MainActivity) getActivity()).requestLocationSettings();
            }

            @Override
            public void onLocationChanged(Location location) {
                // Only the latest fix is kept; earlier ones are overwritten.
                lastLocation = location;
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
        };
    }

    @SuppressLint({"SourceLockedOrientationActivity", "MissingPermission"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getActivity() != null) {
            // Fixes this screen to portrait; the PDF list releases it again.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if (getActivity() != null) {
            App.getInstance((MainActivity) getActivity()).connectIfNeeded();
        }

        View rootView = inflater.inflate(R.layout.mobile_main_menu, container, false);

        // When the stored value is zero it is set to the coming midnight. When it is still ahead
        // of now it is rewritten to the coming midnight, and a value already in the past is left
        // as is.
        long nextMidnight = UserPrefs.getInstance().getMobileTrackingToday();
        if (nextMidnight == 0) {
            UserPrefs.getInstance().setMobileTrackingToday(nextMidnightMillis());
        } else {
            if (nextMidnight > Calendar.getInstance().getTimeInMillis()) {
                UserPrefs.getInstance().setMobileTrackingToday(nextMidnightMillis());
            }
        }

        if (getActivity() != null) {
            // Both fine and coarse location must be granted; with either one missing, no updates
            // are requested and MainActivity is asked for permissions.
            int fineLocationCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
            int coarseLocationCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION);
            if (fineLocationCheck == PackageManager.PERMISSION_GRANTED && coarseLocationCheck == PackageManager.PERMISSION_GRANTED) {
                locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                // GPS updates arrive at most every 5000 ms and only after a move of at least 10
                // metres.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, locationListener);
            } else {
                ((MainActivity) getActivity()).requestPermissionsIfNeeded();
            }
        }

        rootView.findViewById(R.id.close_app).setOnClickListener(this::onCloseClicked);
        rootView.findViewById(R.id.calendar_car).setOnClickListener(this::onCarCalendarClicked);
        rootView.findViewById(R.id.home_web_app).setOnClickListener(this::onWebAppClicked);
        rootView.findViewById(R.id.home_shared).setOnClickListener(this::onSharedClicked);
        rootView.findViewById(R.id.home_vdo).setOnClickListener(this::onHomeVdoClicked);
        rootView.findViewById(R.id.sign_out).setOnClickListener(this::onSignOutClicked);

        // The list adapter is also the source of the image URI and selected index used by
        // processSelectedImage.
        photoList = rootView.findViewById(R.id.project_camera);
        photoList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        photoList.setAdapter(new CameraPhotoAdapter(this));
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Updates are removed before the references are cleared, because removeUpdates needs the
        // same listener object that was registered.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        if (locationManager != null) {
            locationManager = null;
        }
        if (locationListener != null) {
            locationListener = null;
        }
    }

    private void onCloseClicked(View view) {
        // finishAffinity closes this activity and the ones below it in the same task.
        getActivity().finishAffinity();
    }

    private void onCarCalendarClicked(View view) {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).switchFragment(new CalendarFragment());
        }
    }

    private void onWebAppClicked(View view) {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).switchFragment(new WebFragment());
        }
    }

    private void onSharedClicked(View view) {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).showSharedLinkDialog();
        }
    }

    private void onHomeVdoClicked(View view) {
        if (getActivity() == null) {return;}
        ((MainActivity) getActivity()).switchFragment(new PdfListFragment());
    }

    private void onSignOutClicked(View view) {
        FragmentManager fm = getChildFragmentManager();
        Fragment prev = fm.findFragmentByTag("dialog_sign_out");
        if (prev != null) {
            fm.beginTransaction().remove(prev).commit();
        }

        SignOutDialog dialog = new SignOutDialog();
        dialog.show(fm, "dialog_sign_out");
        dialog.setCancelable(true);
    }

    /**
     * Example: called at 14:30, it clears the time to 00:00:00.000 today and adds one day, giving
     * the coming midnight; Calendar carries the day over month and year ends.
     */
    private long nextMidnightMillis() {
        Calendar cutoff = Calendar.getInstance();
        cutoff.set(Calendar.HOUR_OF_DAY, 0);
        cutoff.set(Calendar.MINUTE, 0);
        cutoff.set(Calendar.SECOND, 0);
        cutoff.set(Calendar.MILLISECOND, 0);
        cutoff.add(Calendar.DATE, 1);
        return cutoff.getTimeInMillis();
    }

    private Bitmap rotateBitmap(Bitmap bitmap, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // Rotates the whole bitmap with filtering; for 90 or 270 degrees width and height swap, so
        // 4000x3000 becomes 3000x4000.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private void openCameraPreview(Bitmap bm, byte[] imageBytes) {
        // Without an adapter there is no selected index to pass, so no preview opens.
        if (photoList.getAdapter() == null) {
            return;
        }
        int selectedIndex = ((CameraPhotoAdapter)photoList.getAdapter()).selectedIndex;

        FragmentManager fm = getChildFragmentManager();
        Fragment prev = fm.findFragmentByTag("dialog_preview_camera");
        if (prev != null) {
            fm.beginTransaction().remove(prev).commit();
        }

        CameraPreviewDialog dialog = new CameraPreviewDialog(
                bm, imageBytes, selectedIndex, (CameraPhotoAdapter) photoList.getAdapter());
        // The preview gets both the upright bitmap and its JPEG bytes, plus the adapter and the
        // index read from it.
        dialog.show(fm, "dialog_preview_camera");
        dialog.setCancelable(true);
    }

    public void processSelectedImage() {
        // Returns early when detached or before the list has an adapter, since the URI comes from
        // that adapter.
        if (getActivity() == null || photoList.getAdapter() == null) {
            return;
        }

        Uri selectedImage = ((CameraPhotoAdapter)photoList.getAdapter()).getImageUri();

        // The stream is used only to read EXIF and is closed by try-with-resources; the bitmap is
        // decoded again from the same URI.
        try (InputStream input = getActivity().getContentResolver().openInputStream(selectedImage)) {
            ExifInterface ei = new ExifInterface(input);
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            Bitmap bm = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), selectedImage);
            // Only the three pure rotation tags are handled; normal, undefined and flipped tags
            // leave the bitmap as decoded.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    bm = rotateBitmap(bm, 90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    bm = rotateBitmap(bm, 180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    bm = rotateBitmap(bm, 270);
                    break;
            }

            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // The bytes are taken after rotation at JPEG quality 30, so they hold the upright
            // image at reduced size.
            bm.compress(Bitmap.CompressFormat.JPEG, 30, output);
            openCameraPreview(bm, output.toByteArray());
        } catch (IOException e) {
            // Any read, decode or EXIF failure shows a warning with the exception message, and no
            // preview opens.
            ToastUtil.showWarning(getView(),
                    "Error: " + e.getMessage(),
                    0, true);
        }
    }

    public void onPhotosChanged() {
        // Does nothing before the list exists; otherwise the rebuild is posted to the list's
        // thread.
        if(photoList != null) {
            photoList.post(this::refreshPhotoAdapter);
        }
    }

    private void refreshPhotoAdapter() {
        // A fresh adapter replaces the old one, so the list reloads its photos and the earlier
        // selectedIndex is no longer the one read later.
        photoList.setAdapter(new CameraPhotoAdapter(this));
    }
}
