package app.task;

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
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import account.LoginResponse;
import app.fragments.PdfListFragment;
import app.model.ProjectInfo;
import app.settings.UserPrefs;
import json.JsonParser;

/**
 * Loads the stored user's projects on its own thread, following LoginThread's flow, and hands
 * them to the fragment through onProjectsLoaded; failures go to showError.
 */
public class ProjectLoadTask extends Thread {

    private final PdfListFragment listener;

    public ProjectLoadTask(PdfListFragment listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        super.run();
        try {
            // The request names the logged-in user from the stored login.
            LoginResponse login = new JsonParser().fromJson(UserPrefs.getInstance().getMobileUserData(), LoginResponse.class);
            Map<String, String> payload = new LinkedHashMap<>();
            payload.put("username", login.user.username);
            payload.put("password", login.user.password);

            URL url = new URL("https://backend.example/application/api/mobile/projects");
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
            writer.write(new JsonParser().toJson(payload));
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
            ProjectInfo[] projects = new JsonParser().fromJson(response.toString(), ProjectInfo[].class);
            if (projects != null) {
                listener.onProjectsLoaded(projects);
            } else {
                listener.showError("Error: 💌 ติดต่อ Admin!");
            }
        } catch (IOException | NoSuchAlgorithmException e) {
            if (listener != null) {
                listener.showError("Error: " + e.getMessage());
            }
        }
    }
}
