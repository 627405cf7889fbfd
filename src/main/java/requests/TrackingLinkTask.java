package requests;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import app.dialog.TrackingShareDialog;
import json.JsonParser;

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
            URL url = new URL("https://backend.example/application/api/mobile/tracking");
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            SSLContext sslContext = SSLContext.getDefault();
            conn.setSSLSocketFactory(sslContext.getSocketFactory());
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept-Charset", "UTF-8");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setConnectTimeout(3000);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8));
            writer.write(new JsonParser().toJson(Collections.singletonMap("trackingId", trackingId)));
            writer.flush();
            writer.close();

            StringBuilder response = new StringBuilder();
            InputStream is = new BufferedInputStream(conn.getInputStream());
            BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            String line;
            while ((line = br.readLine()) != null) {
                response.append(line);
            }
            br.close();
            is.close();
            conn.disconnect();

            if (listener == null) {
                return;
            }
            TrackingResult result = new JsonParser().fromJson(response.toString(), TrackingResult.class);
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
