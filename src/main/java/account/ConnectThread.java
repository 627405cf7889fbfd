/*
 * Sends one connect request for a given id to a backend over HTTPS on its own thread and reports
 * the outcome to a LoginFragment. run builds a UTF-8 JSON POST from the ConnectRequest, reads the
 * whole reply, parses it as a LoginResponse and picks one listener call from the success flag and
 * the account status. I/O and SSL-setup failures are sent to postError as well. The connection is
 * closed in finally on every path, and run reports only when a listener was given.
 */
package account;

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

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import json.JsonParser;

import request.ConnectRequest;

import app.ui.LoginFragment;

public class ConnectThread extends Thread {

    /**
     * May be null: the request is still sent and read, but nothing is reported.
     */
    private final LoginFragment listener;
    private final ConnectRequest payload;

    public ConnectThread(LoginFragment loginListener, String id) {
        listener = loginListener;
        // The payload is built once here from the id; run only serializes it with toJson.
        payload = new ConnectRequest(id);
    }

    @Override
    public void run() {
        // The thread has no Runnable target, so this call does nothing and the work below is the
        // whole job.
        super.run();
        // Declared outside the try so that finally can disconnect it after an exception.
        HttpsURLConnection conn = null;
        try {
            URL url = new URL("https://backend.example/application/api/mobile/connect");
            conn = (HttpsURLConnection) url.openConnection();
            // getDefault can throw NoSuchAlgorithmException, which is why the catch lists it next
            // to IOException.
            SSLContext sslContext = SSLContext.getDefault();
            conn.setSSLSocketFactory(sslContext.getSocketFactory());
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept-Charset", "UTF-8");
            conn.setRequestProperty("Content-Type", "application/json");
            // Only connecting is limited, to 3000 ms; no read timeout is set here.
            conn.setConnectTimeout(3000);
            conn.setDoInput(true);
            // Output must be enabled before getOutputStream, or the body cannot be written.
            conn.setDoOutput(true);

            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8));

            // The writer is flushed and closed before the reply is read, so the whole body has
            // been sent by then.
            writer.write(payload.toJson());
            writer.flush();
            writer.close();

            StringBuilder response = new StringBuilder();
            // For an HTTP error status getInputStream throws IOException, which sends control to
            // the catch.
            InputStream is = new BufferedInputStream(conn.getInputStream());
            // No charset is given to the reader, so the reply is decoded with the platform
            // default.
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line;
            // readLine drops line ends and each line gets "\n" back, so "a\nb" is stored as
            // "a\nb\n".
            while ((line = br.readLine()) != null) {
                response.append(line);
                response.append("\n");
            }
            br.close();
            is.close();

            // Checked only after the reply is read; finally still disconnects on this early
            // return.
            if (listener == null) {
                return;
            }

            // A null result means the reply did not parse into a model and goes to the last
            // branch.
            LoginResponse loginModel = new JsonParser().fromJson(response.toString(), LoginResponse.class);
            if (loginModel != null) {
                // On success a status of exactly "block" gives the fixed message with the
                // username; any other status counts as a new device.
                if (loginModel.success) {
                    String txt = "\u0e1a\u0e25\u0e47\u0e2d\u0e04\u0e1c\u0e39\u0e49\u0e43\u0e0a\u0e49: \ud83d\udc8c ID " + loginModel.account.username + " \u0e01\u0e23\u0e38\u0e13\u0e32\u0e15\u0e34\u0e14\u0e15\u0e48\u0e2d Admin \u0e40\u0e1e\u0e37\u0e48\u0e2d\u0e1b\u0e25\u0e14\u0e1a\u0e25\u0e47\u0e2d\u0e04 ID!";
                    if (loginModel.account.status.equals("block")) {
                        listener.postError(txt);
                    } else {
                        listener.showNewDeviceRegistered(loginModel);
                    }
                } else {
                    // An unsuccessful reply always gets the same fixed message, whatever else it
                    // contains.
                    listener.postError("\u0e40\u0e15\u0e37\u0e2d\u0e19: \ud83d\udc8c \u0e04\u0e38\u0e13\u0e08\u0e31\u0e1a\u0e04\u0e39\u0e48\u0e23\u0e16\u0e41\u0e2b\u0e48\u0e0a\u0e49\u0e32\u0e44\u0e1b \u0e21\u0e35\u0e04\u0e19\u0e2d\u0e37\u0e48\u0e19\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e44\u0e1b\u0e41\u0e25\u0e49\u0e27\u0e04\u0e48\u0e30!");
                }
            } else {
                listener.postError("Error: \ud83d\udc8c \u0e01\u0e23\u0e38\u0e13\u0e32\u0e15\u0e34\u0e14\u0e15\u0e48\u0e2d Admin \u0e40\u0e1e\u0e37\u0e48\u0e2d\u0e41\u0e01\u0e48\u0e44\u0e02\u0e04\u0e48\u0e30!");
            }

        } catch (IOException | NoSuchAlgorithmException e) {
            // The exception's own message is shown after the "Error: " prefix.
            if (listener != null) {
                listener.postError("Error: " + e.getMessage());
            }
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
