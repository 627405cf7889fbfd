/*
 * Shows a list of live streams through LiveAdapter beside a WebView whose page video is unmuted,
 * played and pushed to fullscreen by injected JavaScript. While a stream is current, each GPS fix
 * adds to that project's distance in DistanceLog and, when the network and App.instance are ready,
 * sends a TrackingRequest built from the stream and the fix. The adapter held by recyclerView is
 * the shared source of the current stream and the player that most lifecycle callbacks release or
 * stop. onCreateView must run first: it creates the views, registers for location updates and
 * loads the saved distances, and onDetach undoes these.
 */
package app.ui;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.sync.App;
import app.tracking.DistanceLog;
import json.JsonParser;
import network.ConnectivityHelper;
import app.settings.UserPrefs;
import app.spot.LiveAdapter;
import app.tracking.CarSnapshot;
import app.tracking.LocationPayload;
import app.tracking.ProjectInfo;
import app.tracking.ProjectPayload;
import app.tracking.TrackingPayload;
import app.tracking.TrackingRequest;

import com.valneza.akomedia.MainActivity;
import com.valneza.akomedia.R;
import com.google.android.gms.maps.model.LatLng;

public class LiveMusicFragment extends Fragment {

    private RecyclerView recyclerView;
    /**
     * Replaced in onCreateView by the distances parsed from UserPrefs, so totals carry over
     * between sessions.
     */
    private DistanceLog distanceLog = new DistanceLog();
    public WebView webView;
    private LocationManager locationManager;
    /**
     * Registered with the GPS provider in onCreateView; onDetach unregisters it and then sets it
     * to null.
     */
    private LocationTracker locationListener = new LocationTracker();
    private ImageView statusIcon;
    /**
     * Holds the last request sent, so that resetLiveState can send it again with a changed
     * pathSpot.
     */
    private TrackingRequest currentRequest;

    private class LocationTracker implements LocationListener {
        /**
         * Null until the first fix recorded while a stream is current, so that first fix adds no
         * distance.
         */
        private LatLng lastLatLng;

        @Override
        public void onLocationChanged(Location location) {
            if (getActivity() == null) return;
            if (recyclerView == null || recyclerView.getAdapter() == null) return;
            // With no current stream the fix is dropped before recordLocation, so lastLatLng stays
            // at the last fix taken during a stream.
            ProjectInfo streamItem = ((LiveAdapter) recyclerView.getAdapter()).getCurrentStream();

            if (streamItem == null) {
                return;
            }
            LatLng newLatLng = new LatLng(location.getLatitude(), location.getLongitude());
            // Recorded before the payload is built, so the distance sent already includes this
            // step.
            recordLocation(newLatLng);

            // Sending needs connected, ready and an open App.instance; if any fails, nothing is
            // sent and currentRequest keeps its previous value.
            if (ConnectivityHelper.getInstance().isConnected()) {
                if (ConnectivityHelper.getInstance().isReady()) {
                    TrackingPayload trackingPayload = new TrackingPayload();
                    trackingPayload.setProject(new ProjectPayload(streamItem));
                    trackingPayload.setCarData(new CarSnapshot(streamItem));
                    trackingPayload.setCenter(new LocationPayload(location, distanceLog.getDistance(streamItem.projectId)));
                    currentRequest = new TrackingRequest(trackingPayload);
                    if (App.instance != null) {
                        if (App.instance.isOpen()) {
                            App.instance.send(currentRequest.toJson());
                        }
                    }
                }
            }
            // Posted so the icon is changed on the view's UI thread.
            if (statusIcon != null) {
                statusIcon.post(() -> showShareIcon());
            }
        }

        private void showShareIcon() {
            statusIcon.setImageResource(R.drawable.ic_baseline_share_location_24);
        }

        // Nhận biết GPS được bật hay tắt
        @Override
        public void onProviderDisabled(String provider) {
            // Turning GPS off shows the GPS icon and asks MainActivity for the location settings
            // prompt.
            if (statusIcon == null || getActivity() == null) return;
            statusIcon.post(() -> showGpsIcon());
        }

        private void showGpsIcon() {
            statusIcon.setImageResource(R.drawable.ic_baseline_gps_c);
            ((MainActivity) getActivity()).requestLocationSettings();
        }

        @Override
        public void onProviderEnabled(String provider) {
            if (statusIcon == null) return;
            statusIcon.post(() -> showShareIconOnEnable());
        }

        private void showShareIconOnEnable() {
            statusIcon.setImageResource(R.drawable.ic_baseline_share_location_24);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            if (statusIcon == null) return;
            statusIcon.post(() -> updateStatusIcon(status));
        }

        /**
         * TEMPORARILY_UNAVAILABLE gives the GPS icon; any other status, such as AVAILABLE or
         * OUT_OF_SERVICE, gives the share icon.
         */
        private void updateStatusIcon(int status) {
            statusIcon.setImageResource(status == LocationProvider.TEMPORARILY_UNAVAILABLE
                    ? R.drawable.ic_baseline_gps_c : R.drawable.ic_baseline_share_location_24);
        }

        // Adds the distance moved since the last fix to the current stream's total
        private void recordLocation(LatLng newLatLng) {
            // Location.distanceBetween writes metres to index 0 and bearings to 1 and 2, so three
            // slots are needed; a 100 m step calls addDistance(projectId, 100.0), and save runs
            // after every addition.
            if (lastLatLng != null && recyclerView.getAdapter() != null
                    && ((LiveAdapter) recyclerView.getAdapter()).getCurrentStream() != null) {
                int projectId = ((LiveAdapter) recyclerView.getAdapter()).getCurrentStream().projectId;
                float[] distance = new float[3];
                Location.distanceBetween(lastLatLng.latitude, lastLatLng.longitude,
                        newLatLng.latitude, newLatLng.longitude, distance);
                distanceLog.addDistance(projectId, distance[0]);
                distanceLog.save();
            }
            // Updated whether or not a distance was added, so the next fix measures from here.
            lastLatLng = newLatLng;
        }
    }


    /**
     * The player is released before MenuFragment replaces this fragment.
     */
    private void openHome(View v) {
        if (getActivity() == null) return;
        scheduleAdapterUpdate();
        ((MainActivity) getActivity()).switchFragment(new MenuFragment());
    }

    /**
     * Releases the old adapter's player before a fresh LiveAdapter replaces it, so the old player
     * is not left running.
     */
    private void onRefreshClicked(View v) {
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            ((LiveAdapter) recyclerView.getAdapter()).releasePlayer();
        }
        if (recyclerView != null) {
            recyclerView.setAdapter(new LiveAdapter(this));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen releases the player through the same posted call used by openHome and
        // onDetach.
        scheduleAdapterUpdate();
    }

    @Override
    public void onResume() {
        super.onResume();
        // After the streams are refreshed, the icon shows whether the GPS provider is on.
        refreshStreams();
        if (getActivity() == null) return;
        LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean isEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        statusIcon.setImageResource(isEnabled
                ? R.drawable.ic_baseline_share_location_24
                : R.drawable.ic_baseline_gps_c);
    }

    /**
     * Posted so stopIfPlaying runs on the UI thread after the current work.
     */
    public void refreshStreams() {
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            recyclerView.post(() -> updateAdapterRows());
        }
    }

    private void updateAdapterRows() {
        ((LiveAdapter) recyclerView.getAdapter()).stopIfPlaying();
    }

    /**
     * Sends the last request again with pathSpot emptied. Does nothing if no request was sent yet
     * or if the network is not connected and ready. Called when fullscreen video closes.
     */
    public void resetLiveState() {
        if (currentRequest == null) return;
        if (!ConnectivityHelper.getInstance().isConnected() || !ConnectivityHelper.getInstance().isReady()) return;

        currentRequest.data.project.pathSpot = "";
        if (App.instance != null) {
            if (App.instance.isOpen()) {
                App.instance.send(currentRequest.toJson());
            }
        }
    }

    /**
     * The release is posted, not run at once, so it happens on the UI thread after the calling
     * lifecycle step.
     */
    public void scheduleAdapterUpdate() {
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            recyclerView.post(() -> clearAdapterRows());
        }
    }

    private void clearAdapterRows() {
        ((LiveAdapter) recyclerView.getAdapter()).releasePlayer();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Wires the WebView, location updates, buttons and stream list, then fades the view in.
        View rootView = inflater.inflate(R.layout.web_live_music, container, false);
        statusIcon = rootView.findViewById(R.id.location_status);
        webView = rootView.findViewById(R.id.web_facebook_id);
        WebSettings webSettings = webView.getSettings();
        // JavaScript is needed for the injected scripts below, and no user gesture is needed for
        // the page to start media.
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webView.setWebChromeClient(new FullscreenChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Posted so the scripts run after the loaded page is handed back to the view.
                view.post(() -> playVideo(view));
            }

            private void playVideo(WebView view) {
                // Acts on the first video element in the page: unmutes it if muted and plays it if
                // paused.
                String videoControl = "javascript:(function(){" +
                        "var video=document.getElementsByTagName('video')[0];" +
                        "if(video.muted)video.muted=false;" +
                        "if(video.paused)video.play();" +
                        "})()";
                webView.loadUrl(videoControl);
                // Request fullscreen once a second for nine seconds
                for (int i = 1; i < 10; i++) {
                    view.postDelayed(() -> requestVideoFullscreen(), i * 1000);
                }
                if (recyclerView.getAdapter() == null) {
                    return;
                }
                // When the adapter is already showing video, the web view is hidden, and the later
                // fullscreen requests then stop at the GONE check.
                if (((LiveAdapter) recyclerView.getAdapter()).isShowingVideo()) {
                    webView.post(() -> hideWebView());
                }
            }

            private void hideWebView() {
                webView.setVisibility(View.GONE);
            }

            private void requestVideoFullscreen() {
                // Skips the request once the web view has been hidden.
                if (webView.getVisibility() == View.GONE) return;
                String requestFullscreen = "javascript:(function(){" +
                        "var video = document.getElementsByTagName('video')[0];" +
                        "if (video.requestFullscreen)" +
                        "video.requestFullscreen();" +
                        "else if (video.webkitRequestFullscreen)" +
                        "video.webkitRequestFullscreen();" +
                        "else if (video.msRequestFullscreen)" +
                        "video.msRequestFullscreen();" +
                        "})()";
                webView.loadUrl(requestFullscreen);
            }
        });
        if (getActivity() != null) {
            // Both fine and coarse permission are needed; updates then come at most every 3000 ms
            // and only after 3 m of movement, otherwise MainActivity is asked to request
            // permissions.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 3, locationListener);
            } else {
                ((MainActivity) getActivity()).requestPermissionsIfNeeded();
            }
        }

        rootView.findViewById(R.id.back_home_music).setOnClickListener((v) -> openHome(v));
        rootView.findViewById(R.id.refresh_live).setOnClickListener(v -> onRefreshClicked(v));

        // Loads saved per-project distances from their JSON form in UserPrefs.
        distanceLog = new JsonParser().fromJson(UserPrefs.getInstance().getProjectsDistance(), DistanceLog.class);
        recyclerView = rootView.findViewById(R.id.stream_live_layout);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(new LiveAdapter(this));

        // Fades the whole screen in from transparent over 600 ms.
        ObjectAnimator subAnimator = ObjectAnimator.ofFloat(rootView, View.ALPHA, 0f, 1f);
        subAnimator.setDuration(600);
        subAnimator.start();
        return rootView;
    }


    /**
     * Handles the page's fullscreen request by laying the video's view over the window and hiding
     * system bars, then restores everything when fullscreen ends.
     */
    private class FullscreenChromeClient extends WebChromeClient {

        /**
         * Window UI flags saved on entering fullscreen and restored on leaving.
         */
        private int systemUiVisibility = 0;
        private CustomViewCallback customViewCallback;

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
            // The web view may have been hidden by playVideo, so it is shown again for fullscreen.
            if (webView.getVisibility() == View.GONE) {
                webView.setVisibility(View.VISIBLE);

            }
            String javascript = "javascript:(function(){" +
                    "var video=document.getElementsByTagName('video')[0];" +
                    "if(video.muted)video.muted=false;" +
                    "if(video.paused)video.play();" +
                    "})()";
            webView.loadUrl(javascript);
            // Stored before the activity check so onHideCustomView and onDetach can remove it.
            customView = view;
            customViewCallback = callback;
            if (getActivity() == null) return;
            // Saved before the flags are changed so onHideCustomView can put them back.
            systemUiVisibility = getActivity().getWindow().getDecorView().getSystemUiVisibility();
            // While the adapter shows its own video, the custom view is not added and the system
            // bars stay as they are.
            if (recyclerView.getAdapter() != null
                    && ((LiveAdapter) recyclerView.getAdapter()).isShowingVideo()) return;
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            ((FrameLayout) getActivity().getWindow().getDecorView()).addView(customView, params);
            // Hides the navigation and status bars; IMMERSIVE_STICKY brings them back only briefly
            // on a swipe.
            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            // The view is removed and the saved flags restored before the WebView is told the
            // custom view is gone.
            if (getActivity() != null) {
                ((FrameLayout) getActivity().getWindow().getDecorView()).removeView(customView);
            }
            if (getActivity() != null) {
                getActivity().getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
            }
            customViewCallback.onCustomViewHidden();
            // Hides the web view again, resets the adapter's player and sends the live state with
            // pathSpot cleared.
            if (webView.getVisibility() == View.VISIBLE) {
                webView.setVisibility(View.GONE);
            }
            if (recyclerView.getAdapter() != null) {
                ((LiveAdapter) recyclerView.getAdapter()).resetPlayer();
            }
            resetLiveState();
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage message) {
            return super.onConsoleMessage(message);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }
    }

    /**
     * Shared by FullscreenChromeClient, which sets it, and onDetach, which removes it from the
     * window.
     */
    private View customView;

    @Override
    public void onDetach() {
        // Releases the player, removes any fullscreen view, destroys the web view and stops
        // location updates in that order.
        super.onDetach();
        scheduleAdapterUpdate();
        if (getActivity() != null) {
            ((FrameLayout) getActivity().getWindow().getDecorView()).removeView(customView);
        }
        if (webView != null) {
            webView.destroy();
        }
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        // Clearing these after removeUpdates leaves nothing to unregister on a later call.
        if (locationManager != null) locationManager = null;
        if (locationListener != null) locationListener = null;
    }

    /**
     * Posted so the share icon is set on the UI thread; does nothing before onCreateView sets
     * statusIcon.
     */
    public void refreshStatusIcon() {
        if (statusIcon == null) return;
        statusIcon.post(this::resetStatusIcon);
    }

    private void resetStatusIcon() {
        statusIcon.setImageResource(R.drawable.ic_baseline_share_location_24);
    }

    /**
     * Posts the swap to a new LiveAdapter onto the UI thread; unlike onRefreshClicked it does not
     * release the old player first.
     */
    public void rebuildAdapter() {
        if (recyclerView == null) return;
        recyclerView.post(this::resetAdapter);
    }

    private void resetAdapter() {
        recyclerView.setAdapter(new LiveAdapter(this));
    }


}
