/*
 * Sends a login request over HTTPS on its own thread and routes the parsed reply to one of several
 * LoginFragment callbacks. run posts the given LoginRequest as UTF-8 JSON, joins the reply lines
 * and parses them as a LoginResponse. The success flag, the account status and the isUser, isCar
 * and isDuplicate flags together pick which callback runs and which fixed message it gets.
 * Exceptions from I/O or SSL setup go to postError, and the connection is always released in
 * finally.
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

import request.LoginRequest;

import app.ui.LoginFragment;

public class LoginThread extends Thread {

    /**
     * May be null, in which case the login is sent but no callback runs.
     */
    private final LoginFragment listener;
    /**
     * Kept as passed in; it is serialized only when run executes.
     */
    private final LoginRequest payload;

    public LoginThread(LoginFragment listener, LoginRequest info) {
        this.listener  = listener;
        this.payload = info;
    }

    @Override
    public void run() {
        // With no Runnable target this call does nothing.
        super.run();
        HttpsURLConnection conn = null;
        try {
            URL url = new URL("https://backend.example/application/api/mobile/login");
            conn = (HttpsURLConnection) url.openConnection();
            // Can throw NoSuchAlgorithmException, which is caught together with IOException.
            SSLContext sslContext = SSLContext.getDefault();
            conn.setSSLSocketFactory(sslContext.getSocketFactory());
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept-Charset", "UTF-8");
            conn.setRequestProperty("Content-Type", "application/json");
            // Only the connect phase is limited, to 3000 ms.
            conn.setConnectTimeout(3000);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8));

            // Closing the writer here finishes the body before the reply is requested.
            writer.write(payload.toJson());
            writer.flush();
            writer.close();

            StringBuilder response = new StringBuilder();
            // An HTTP error status makes this throw IOException, which the catch turns into an
            // error message.
            InputStream is = new BufferedInputStream(conn.getInputStream());
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line;
            // Lines are joined with no separator, so "a\nb" becomes "ab"; JSON whitespace between
            // tokens does not need them.
            while ((line = br.readLine()) != null) {
                response.append(line);
            }
            br.close();
            is.close();

            if (listener == null) {
                return;
            }
            // This parse only tests for null; the next line parses the same text again to get the
            // model.
            if (new JsonParser().fromJson(response.toString(), LoginResponse.class) != null) {
                LoginResponse loginModel = new JsonParser().fromJson(response.toString(), LoginResponse.class);
                if (loginModel.success) {
                    // A blocked account still goes to showLoginSuccess, with the fixed message and
                    // the model.
                    if (loginModel.account.status.equals("block")) {
                        listener.showLoginSuccess("\u0e1a\u0e25\u0e47\u0e2d\u0e04\u0e1c\u0e39\u0e49\u0e43\u0e0a\u0e49 : \ud83d\udcf5 \u0e01\u0e23\u0e38\u0e13\u0e32\u0e41\u0e08\u0e49\u0e07\u0e41\u0e2d\u0e14\u0e21\u0e34\u0e19\u0e40\u0e1e\u0e37\u0e48\u0e2d\u0e1b\u0e25\u0e2d\u0e14\u0e1a\u0e25\u0e47\u0e2d\u0e04 ID \u0e1c\u0e39\u0e49\u0e43\u0e0a\u0e49\u0e19\u0e35\u0e49!", loginModel);
                    } else {
                        // isUser is tested before isCar, so a reply with both flags set takes the
                        // user path with the username in the message.
                        if (loginModel.isUser) {
                            listener.onLoginResponse("\u0e22\u0e34\u0e19\u0e14\u0e35\u0e15\u0e2d\u0e19\u0e23\u0e31\u0e1a: \ud83d\ude9b \u0e04\u0e38\u0e13 " + loginModel.account.username + " \u0e23\u0e30\u0e1a\u0e1a\u0e23\u0e16\u0e41\u0e2b\u0e48 NOVA", loginModel);
                        } else if (loginModel.isCar) {
                            listener.onLoginResponse("\u0e22\u0e34\u0e19\u0e14\u0e35\u0e15\u0e2d\u0e19\u0e23\u0e31\u0e1a: \ud83d\ude9a \u0e44\u0e2d\u0e14\u0e35\u0e23\u0e16\u0e41\u0e2b\u0e48 \u0e23\u0e30\u0e1a\u0e1a\u0e23\u0e16\u0e41\u0e2b\u0e48 NOVA STUDIO!", loginModel);
                        } else {
                            // With neither flag set no message is shown; the model goes to
                            // checkCarRegistered instead.
                            listener.checkCarRegistered(loginModel);
                        }
                    }
                } else {
                    // Both isUser and isDuplicate must be true for the duplicate message, which
                    // ends with the reply's id; any other failure gets the generic message.
                    if (loginModel.isUser && loginModel.isDuplicate) {
                        listener.postError("\u0e25\u0e47\u0e2d\u0e04\u0e2d\u0e34\u0e19: \ud83d\udc8c \u0e44\u0e2d\u0e14\u0e35\u0e0b\u0e49\u0e33\u0e01\u0e31\u0e1a\u0e44\u0e2d\u0e14\u0e35 \ud83d\ude9a \u0e23\u0e16\u0e41\u0e2b\u0e48\u0e43\u0e19\u0e23\u0e30\u0e1a\u0e1a! ID: " + loginModel.id);
                    } else {
                        listener.postError("\u0e25\u0e47\u0e2d\u0e04\u0e2d\u0e34\u0e19: \ud83d\udc8c \u0e01\u0e23\u0e38\u0e13\u0e32\u0e40\u0e0a\u0e47\u0e04\u0e0a\u0e37\u0e48\u0e2d\u0e1c\u0e39\u0e49\u0e43\u0e0a\u0e49 \u0e2b\u0e23\u0e37\u0e2d \u0e23\u0e2b\u0e31\u0e2a\u0e1c\u0e48\u0e32\u0e19 \u0e21\u0e35\u0e01\u0e32\u0e23\u0e40\u0e1b\u0e25\u0e35\u0e48\u0e22\u0e19\u0e43\u0e2b\u0e21\u0e48!");
                    }
                }
            } else {
                // Reached when the reply does not parse into a model.
                listener.postError("Error: \ud83d\udc8c \u0e15\u0e34\u0e14\u0e15\u0e48\u0e2d Admin!");
            }

        } catch (IOException | NoSuchAlgorithmException e) {
            if (listener != null) {
                // If the exception has no message, string joining puts the text "null" into the
                // error.
                listener.postError("Error: \uD83D\uDC8C " + e.getMessage() + "!");
            }
        } finally {
            // Also after an error or without a listener.
            if (conn != null) conn.disconnect();
        }
    }
}
