package requests;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;


import app.dialog.TrackingShareDialog;
import json.JsonParser;
import network.MobileApi;

/**
 * Opens the car's tracking link on the server, following LoginThread's flow. The dialog's
 * callbacks are posted to the main thread: shareTrackingLink on success, dismissWithMessage
 * otherwise.
 */
public class TrackingLinkTask extends Thread {

    private final TrackingShareDialog listener;
    private final String trackingId;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public TrackingLinkTask(TrackingShareDialog listener, String trackingId) {
        this.listener = listener;
        this.trackingId = trackingId;
    }

    @Override
    public void run() {
        super.run();
        try {
            String response = MobileApi.call("tracking", new JsonParser().toJson(Collections.singletonMap("trackingId", trackingId)));

            if (listener == null) {
                return;
            }
            TrackingResult result = new JsonParser().fromJson(response, TrackingResult.class);
            if (result != null && result.success) {
                mainHandler.post(() -> listener.shareTrackingLink(result.message));
            } else if (result != null) {
                mainHandler.post(() -> listener.dismissWithMessage(result.message));
            } else {
                mainHandler.post(() -> listener.dismissWithMessage("Error: 💌 ติดต่อ Admin!"));
            }
        } catch (IOException | NoSuchAlgorithmException e) {
            if (listener != null) {
                mainHandler.post(() -> listener.dismissWithMessage("Error: " + e.getMessage()));
            }
        }
    }

    /** The server's answer: whether the link is open, and the text to show. */
    private static class TrackingResult {
        boolean success;
        String message;
    }
}
