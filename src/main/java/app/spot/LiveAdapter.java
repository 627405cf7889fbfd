/*
 * Shows each repository category that has a stream id as a row with a thumbnail, a name and a
 * play/stop control, and plays the chosen row either as audio through MediaPlayer or as an
 * embedded video in the host fragment's WebView. selectedIndex names the selected row (-1 for
 * none): togglePlayback flips it on a tap, and onBindViewHolder draws the control icon from it. A
 * numeric id above zero leads to a dialog that loads a video page. An id that is not a number is
 * treated as an audio stream URL. Online checks, thumbnail downloads and player preparation run on
 * plain threads and reach views only through post.
 */
package app.spot;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.tracking.ProjectInfo;

import com.valneza.akomedia.R;

import app.util.ToastUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import app.ui.LiveMusicFragment;

import org.json.JSONException;
import org.json.JSONObject;

import model.Category;
import data.CategoryRepository;
import network.ConnectivityHelper;

public class LiveAdapter extends RecyclerView.Adapter<LiveAdapter.LiveViewHolder> {

    /**
     * Rows of the list, filled once in the constructor; every position held in selectedIndex or
     * captured by a listener indexes this list.
     */
    private final ArrayList<Category> streams = new ArrayList<>();
    private final LiveMusicFragment host;
    /**
     * Current audio player or null; preparePlayback compares the player it was given against this
     * field to tell whether it was released or replaced in the meantime.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Control of the row tapped last; the dialog takes its context from it, and the video, offline
     * and reset paths change its icon.
     */
    private ImageView controlView;
    private int selectedIndex = -1;
    /**
     * Last choice passed to playFacebookVideo, returned by isShowingVideo; resetPlayer does not
     * clear it.
     */
    private boolean showVideo = false;

    /**
     * Stream reported by getCurrentStream; set when audio or video playback starts, and cleared on
     * stop, on reset and, where a view is given, on missing connectivity.
     */
    private ProjectInfo playback;

    public LiveAdapter(LiveMusicFragment host) {
        this.host = host;
        // Set data
        if (streams.size() > 0) {
            streams.clear();
        }
        // Only categories with a non-empty stream id become rows.
        for (Category category : CategoryRepository.getInstance().getData().categories) {
            if (!category.stream.streamId.isEmpty()) {
                streams.add(category);
            }
        }
        // Reversed so the last qualifying category comes first: repository order A, B, C gives
        // rows C, B, A.
        Collections.reverse(streams);
    }

    /**
     * A numeric id shows the control when it is above zero and hides it otherwise, so "42" shows
     * it and "0" hides it. An id that does not parse, including null, makes parseLong throw. It is
     * then treated as a stream URL whose online status is checked on a new thread.
     */
    private void updateVisibility(ImageView imageView, String streamId) {
        try {
            imageView.setVisibility(Long.parseLong(streamId) > 0 ? View.VISIBLE : View.GONE);
        } catch (Exception ignored) {
            final LiveAdapter adapter = this;
            new Thread(() -> adapter.scheduleOnlineStatus(imageView, streamId)).start();
        }
    }

    private boolean isStreamOnline(String streamId) {
        if (streamId == null) {
            return false;
        }
        HttpURLConnection connection;
        try {
            // Turn the stream URL into its stats URL
            String stringUrl = streamId.replace("/;stream", "/stats?sid=1&json=1")
                    .replace(".net/", ".net:").replace("https://", "http://");
            URL url = new URL(stringUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept-Charset", "UTF-8");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoInput(true);
            //Get Stream
            InputStream input = new BufferedInputStream(connection.getInputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(input));
            String line = reader.readLine();
            reader.close();
            //Close Stream
            input.close();
            // parse result
            JSONObject object = new JSONObject(line);
            connection.disconnect();
            // Online only when streamstatus reads "1"; a missing key throws JSONException and,
            // like any I/O error, gives false.
            return object.get("streamstatus").toString().equals("1");
        } catch (IOException | JSONException e) {
            return false;
        }
    }

    /**
     * Null views and null or empty URLs are skipped; otherwise the download runs on a new thread
     * because it is network I/O.
     */
    private void loadThumbnail(ImageView view, String url) {
        if (view != null && url != null && !url.isEmpty()) {
            new Thread(() -> loadCircleImage(url, view)).start();
        }
    }

    /**
     * The url is a path appended to a fixed HTTPS host. The image is decoded at full size
     * (inSampleSize 1) and a gray circle is drawn at its center with a radius of half the width.
     * The image is then drawn with SRC_IN, so only the pixels inside that circle stay and the
     * corners become transparent. For a 100x100 image the circle has center (50, 50) and radius
     * 50.
     */
    private static void loadCircleImage(String url, ImageView view) {
        try {
            // Setup
            HttpsURLConnection connection = (HttpsURLConnection) new URL("https://media.example" + url).openConnection();
            connection.setSSLSocketFactory(SSLContext.getDefault().getSocketFactory());
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            // Convert
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // bitmap
            Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
            input.close();
            connection.disconnect();
            // An answer that is no image leaves the row's image as it is
            if (bitmap == null) return;
            Bitmap circle = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(circle);
            Paint paint = new Paint();
            Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            paint.setAntiAlias(true);
            // Draw
            canvas.drawARGB(0, 0, 0, 0);
            int gray = Color.rgb(66, 66, 66);
            paint.setColor(gray);
            float x = (float) bitmap.getWidth() / 2;
            float y = (float) bitmap.getHeight() / 2;
            canvas.drawCircle(x, y, x, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);
            // Display
            view.post(() -> setCircleBitmap(view, circle, bitmap));
        } catch (IOException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    /**
     * The icon is the stop image only for the selected row, which is how a row deselected by a tap
     * elsewhere returns to play once notifyItemChanged rebinds it. The click listener captures the
     * position of this bind.
     */
    @Override
    public void onBindViewHolder(LiveViewHolder holder, int position) {
        // Get item spot
        ImageView image = LiveViewHolder.getImage(holder);
        loadThumbnail(image, streams.get(position).stream.thumbnail);
        // set title
        TextView titleView = LiveViewHolder.getText(holder);
        titleView.setText(streams.get(position).name);

        // Set controller
        ImageView controlLive = LiveViewHolder.getControl(holder);
        controlLive.setImageResource(selectedIndex == position ?
                R.drawable.ic_baseline_stop_circle_24 : R.drawable.ic_baseline_play_circle_64);

        updateVisibility(LiveViewHolder.getControl(holder), streams.get(position).stream.streamId);

        // Set on click
        LiveViewHolder.getControl(holder).setOnClickListener(view ->
                togglePlayback(position, holder, view));
    }

    /**
     * Tapping the selected row deselects it; tapping another row rebinds the old one and selects
     * the new one. With selectedIndex 2, a tap on row 5 rebinds row 2, shows the stop icon on row
     * 5 and sets selectedIndex to 5. A second tap on row 5 sets it back to -1.
     */
    private void togglePlayback(int position, LiveViewHolder holder, View view) {
        // Stop previous
        if (selectedIndex != -1 && selectedIndex != position) {
            notifyItemChanged(selectedIndex);
        }
        // Notify list
        final int stopImage = R.drawable.ic_baseline_stop_circle_24;
        final int playImage = R.drawable.ic_baseline_play_circle_64;
        LiveViewHolder.getControl(holder).setImageResource(selectedIndex == position ? playImage : stopImage);
        selectedIndex = selectedIndex == position ? -1 : position;

        try {
            controlView = LiveViewHolder.getControl(holder);
            // The icon is set to play here; the stop icon comes back only from playFacebookVideo
            // once a video starts, or from the catch below for an audio stream.
            controlView.setImageResource(R.drawable.ic_baseline_play_circle_64);
            // A parseable id above zero is a video id, and zero or less gives an error toast. An
            // id that is not a number throws NumberFormatException and is played as audio in the
            // catch.
            if (Long.parseLong(streams.get(position).stream.streamId) > 0) {
                showPlaybackChoice(streams.get(position).stream.streamId);
            } else {
                ToastUtil.showError(view, "\u0e23\u0e2b\u0e31\u0e2a\u0e40\u0e1f\u0e04\u0e1a\u0e38\u0e4a\u0e04 \u0e44\u0e21\u0e48\u0e16\u0e39\u0e01\u0e15\u0e49\u0e2d\u0e07\u0e01\u0e23\u0e38\u0e13\u0e32\u0e41\u0e08\u0e49\u0e07\u0e1c\u0e39\u0e49\u0e14\u0e39\u0e41\u0e25\u0e23\u0e30\u0e1a\u0e1a\u0e04\u0e48\u0e30!", 1, false);
            }
        } catch (Exception ignored) {
            // selectedIndex has already been toggled, so it equals position only when this tap
            // selected the row; playAudioStream then starts that stream, or stops playback when
            // the tap deselected it.
            controlView.setImageResource(selectedIndex == position ? stopImage : playImage);
            playAudioStream(LiveViewHolder.getControl(holder));
        }
    }

    private void updateOnlineStatus(ImageView imageView, boolean online) {
        imageView.setVisibility(online ? View.VISIBLE : View.GONE);
    }

    /** Runs on a background thread: the online check is network I/O, and only its result is posted. */
    private void scheduleOnlineStatus(ImageView imageView, String streamId) {
        if (imageView != null) {
            boolean online = isStreamOnline(streamId);
            imageView.post(() -> this.updateOnlineStatus(imageView, online));
        }
    }

    private static void setCircleBitmap(ImageView view, Bitmap circle, Bitmap bitmap) {
        view.setImageBitmap(Bitmap.createScaledBitmap(circle, bitmap.getWidth(), bitmap.getHeight(), false));
    }

    @Override
    public LiveViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_live_data, parent, false);
        return new LiveViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return streams.size();
    }

    /**
     * Does nothing when no row is selected; otherwise calls playAudioStream without a view, so
     * that path shows no toast and changes no icon.
     */
    public void stopIfPlaying() {
        if (selectedIndex != -1) {
            playAudioStream(null);
        }
    }

    private static void showLoadError(ImageView view, IOException e) {
        ToastUtil.showSuccess(view, "Error: " + e.getMessage(), 1, false);
    }

    /**
     * Started only from the prepared callback, because a MediaPlayer must finish preparing before
     * start.
     */
    private void onPrepared(MediaPlayer player) {
        player.start();
    }

    private static void showBufferingMessage(ImageView view) {
        ToastUtil.showSuccess(view, "\u0e01\u0e23\u0e38\u0e13\u0e32\u0e23\u0e2d ... \u0e01\u0e33\u0e25\u0e31\u0e07\u0e40\u0e25\u0e48\u0e19\u0e16\u0e48\u0e32\u0e22\u0e17\u0e2d\u0e14\u0e40\u0e25\u0e35\u0e22\u0e07 \u0e04\u0e48\u0e30!", 1, false);
    }

    private static void showNoDataMessage(ImageView view) {
        ToastUtil.showError(view, "\u0e22\u0e31\u0e07\u0e44\u0e21\u0e48\u0e44\u0e14\u0e49\u0e40\u0e1b\u0e34\u0e14 \u0e01\u0e32\u0e23\u0e16\u0e48\u0e32\u0e22\u0e17\u0e14\u0e40\u0e2a\u0e35\u0e22\u0e07\u0e04\u0e48\u0e30!", 1, false);
    }

    /**
     * Called on a background thread from playAudioStream, because isStreamOnline blocks on the
     * network. The UI is changed only through post. index and player are the ones of that call;
     * when a stop or another tap released the player meanwhile, nothing is prepared.
     */
    private void preparePlayback(ImageView preparing, int index, MediaPlayer player) {
        if (isStreamOnline(streams.get(index).stream.streamId)) {
            try {
                synchronized (this) {
                    // setDataSource on a released player would throw IllegalStateException; this
                    // return also skips the buffering message below.
                    if (player != mediaPlayer) return;
                    player.setDataSource(streams.get(index).stream.streamId);
                    // The listener is set before prepareAsync, so a preparation that completes at
                    // once still starts playback.
                    player.setOnPreparedListener(prepared -> onPrepared(prepared));
                    player.prepareAsync();
                }
            } catch (IOException e) {
                // A data source that cannot be opened resets the host and shows the exception
                // message; the buffering message below is still posted afterwards.
                if (host != null) {
                    host.resetLiveState();
                }
                if (preparing != null) {
                    preparing.post(() -> showLoadError(preparing, e));
                }
            }
            if (preparing != null) {
                preparing.post(() -> showBufferingMessage(preparing));
            }
        } else {
            // For an offline stream the player stays created but unprepared, and only a message is
            // shown.
            if (preparing != null) {
                preparing.post(() -> showNoDataMessage(preparing));
            }
        }
    }

    /**
     * Releases the current player first, so only one player is held in mediaPlayer at a time. With
     * no selection this is a stop. Otherwise, when connected and ready, a new player with music
     * attributes is prepared on a new thread. That thread gets the index and player captured now,
     * so a later change to selectedIndex or mediaPlayer does not change which stream or player it
     * uses.
     */
    private void playAudioStream(ImageView view) {
        // Try Stop
        releasePlayer();

        // Nothing selected: playback stopped
        if (selectedIndex == -1 && view != null) {
            ToastUtil.showSuccess(view, "\u0e2b\u0e22\u0e38\u0e14\u0e01\u0e32\u0e23\u0e40\u0e25\u0e48\u0e19\u0e16\u0e48\u0e32\u0e22\u0e17\u0e2d\u0e14\u0e40\u0e25\u0e35\u0e22\u0e07 \u0e41\u0e25\u0e49\u0e27\u0e04\u0e48\u0e30!", 1, false);
        }
        if (selectedIndex == -1) {
            playback = null;
            return;
        }

        if (ConnectivityHelper.getInstance().isConnected() && ConnectivityHelper.getInstance().isReady()) {
            // playback is what getCurrentStream reports. It is cleared again when the stream is
            // stopped or connectivity is missing.
            playback = new ProjectInfo(streams.get(selectedIndex), true);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            final LiveAdapter adapter = this;
            final int index = selectedIndex;
            final MediaPlayer player = mediaPlayer;
            new Thread(() -> adapter.preparePlayback(view, index, player)).start();
        } else {
            // Without connectivity, the selection and host state are cleared and the error is
            // shown only when a view is given; with a null view the selection stays as it was.
            if (view != null) {
                playback = null;
                selectedIndex = -1;
                if (host != null) {
                    host.resetLiveState();
                }
                view.setImageResource(R.drawable.ic_baseline_play_circle_64);
                ToastUtil.showError(view, "\u0e01\u0e23\u0e38\u0e13\u0e32\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d INTERNET \u0e01\u0e48\u0e2d\u0e19\u0e40\u0e1e\u0e37\u0e48\u0e2d\u0e40\u0e25\u0e48\u0e19\u0e16\u0e48\u0e32\u0e22\u0e17\u0e2d\u0e14\u0e40\u0e25\u0e35\u0e22\u0e07 \u0e2a\u0e14 \u0e04\u0e48\u0e30!", 1, false);
            }
        }
    }

    /**
     * Reached after togglePlayback has updated selectedIndex, so -1 here means the tap deselected
     * the row: the selection is reset, the host state cleared and no dialog shown. Otherwise a
     * three-button dialog is built on the tapped control's context.
     */
    private void showPlaybackChoice(String streamId) {
        if (selectedIndex == -1) {
            resetPlayer();
        }
        if (selectedIndex == -1) {
            host.resetLiveState();
        }
        if (controlView.getContext() == null || selectedIndex == -1) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(controlView.getContext(), androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder.setTitle("\u0e40\u0e25\u0e37\u0e2d\u0e01\u0e15\u0e31\u0e27\u0e40\u0e25\u0e37\u0e2d\u0e01\u0e19\u0e35\u0e49\u0e01\u0e48\u0e2d\u0e19\u0e01\u0e32\u0e23 lIve \u0e2a\u0e15\u0e35\u0e21 Facebook!");
        builder.setMessage("\u0e01\u0e23\u0e38\u0e13\u0e32\u0e40\u0e25\u0e37\u0e2d\u0e01\u0e40\u0e25\u0e48\u0e19\u0e41\u0e1a\u0e1a\u0e41\u0e2a\u0e14\u0e07 VDO \u0e2b\u0e23\u0e37\u0e2d\u0e44\u0e21\u0e48\u0e41\u0e2a\u0e14\u0e07?");
        // action when Cancel
        final LiveAdapter adapter = this;
        // The positive button cancels, resetting the selection and the host state.
        builder.setPositiveButton(R.string.spot_dialog_btn_cancel, (dialog, which) -> adapter.onCancelDialog(dialog, which));
        // action when Show
        builder.setNegativeButton("\u0e44\u0e21\u0e48\u0e41\u0e2a\u0e14\u0e07 VDO", (dialog, which) ->
                adapter.onShowVideoClicked(streamId, dialog, which));
        // The negative button above passes true to playFacebookVideo through onShowVideoClicked,
        // and this neutral button passes false through onAudioOnlyClicked.
        builder.setNeutralButton("\u0e41\u0e2a\u0e14\u0e07 VDO", (dialog, which) ->
                adapter.onAudioOnlyClicked(streamId, dialog, which));
        builder.show();
    }

    private void onAudioOnlyClicked(String streamId, DialogInterface dialog, int which) {
        dialog.dismiss();
        playFacebookVideo(streamId, false);
    }

    private void onShowVideoClicked(String streamId, DialogInterface dialog, int which) {
        dialog.dismiss();
        playFacebookVideo(streamId, true);
    }

    private void onCancelDialog(DialogInterface dialog, int which) {
        // Stop
        dialog.dismiss();
        resetPlayer();
        host.resetLiveState();
    }

    /**
     * Uses selectedIndex and controlView as set by the tap that opened the dialog. When connected
     * and ready, the WebView is made visible and given the video plugin page for streamId. Id 123
     * gives a URL ending in "videos/123/&width=380&height=214&show_text=true".
     */
    private void playFacebookVideo(String streamId, boolean showVideo) {
        this.showVideo = showVideo;
        if (ConnectivityHelper.getInstance().isConnected() && ConnectivityHelper.getInstance().isReady()) {
            controlView.setImageResource(R.drawable.ic_baseline_stop_circle_24);
            playback = new ProjectInfo(streams.get(selectedIndex), true);

            if (host.webView.getVisibility() == View.GONE) {
                host.webView.setVisibility(View.VISIBLE);
            }

            String embed = "plugins/video.php?href=https://www.facebook.com/facebook/videos/" + streamId + "/&width=380&height=214&show_text=true";
            String html = "https://www.facebook.com/" + embed;
            host.webView.loadUrl(html);
        } else {
            // The offline path matches playAudioStream: selection and playback are cleared, the
            // host is reset, the play icon is restored and the error is shown.
            if (controlView != null) {
                playback = null;
                selectedIndex = -1;
                if (host != null) {
                    host.resetLiveState();
                }
                controlView.setImageResource(R.drawable.ic_baseline_play_circle_64);
                ToastUtil.showError(controlView, "\u0e01\u0e23\u0e38\u0e13\u0e32\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d INTERNET \u0e01\u0e48\u0e2d\u0e19\u0e40\u0e1e\u0e37\u0e48\u0e2d\u0e40\u0e25\u0e48\u0e19\u0e16\u0e48\u0e32\u0e22\u0e17\u0e2d\u0e14\u0e40\u0e25\u0e35\u0e22\u0e07 \u0e2a\u0e14 \u0e04\u0e48\u0e30!", 1, false);
            }
        }
    }

    public boolean isShowingVideo() { return showVideo; }

    /**
     * Clears the selection and playback and restores the play icon on the last tapped control; it
     * neither releases mediaPlayer nor touches the host.
     */
    public void resetPlayer() {
        playback = null;
        selectedIndex = -1;
        if (controlView != null) {
            controlView.setImageResource(R.drawable.ic_baseline_play_circle_64);
        }
    }

    /**
     * Synchronized with the check-and-prepare block in preparePlayback, so a release cannot fall
     * between that check and prepareAsync. The host state is reset on every call, even when there
     * is no player.
     */
    public synchronized void releasePlayer() {
        // Release
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (host != null) {
            host.resetLiveState();
        }
    }

    public ProjectInfo getCurrentStream() { return playback; }

    /**
     * Looks up the row's three views once per inflated row; the static getters hand them to the
     * adapter.
     */
    public static class LiveViewHolder extends RecyclerView.ViewHolder {
        private final ImageView image;
        private final TextView text;
        private final ImageView control;

        public LiveViewHolder(View itemView) {
            super(itemView);
            this.image = itemView.findViewById(R.id.image_live);
            this.text = itemView.findViewById(R.id.text_live);
            this.control = itemView.findViewById(R.id.control_live);
        }

        static ImageView getControl(LiveViewHolder holder) {
            return holder.control;
        }

        static ImageView getImage(LiveViewHolder holder) {
            return holder.image;
        }

        static TextView getText(LiveViewHolder holder) {
            return holder.text;
        }
    }
}
