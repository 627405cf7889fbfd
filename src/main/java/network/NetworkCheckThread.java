package network;

import android.provider.Settings;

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

import com.valneza.akomedia.MainActivity;

import account.LoginResponse;
import app.settings.UserPrefs;
import json.JsonParser;
import request.LoginRequest;

/**
 * At start, logs the stored user in again, following LoginThread's flow, and lets MainActivity
 * announce the outcome: a blocked account, a valid login, or a user that no longer exists. When
 * the server cannot be reached the stored login is used as it is.
 */
public class NetworkCheckThread extends Thread {

    private final MainActivity listener;

    public NetworkCheckThread(MainActivity listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        super.run();
        try {
            LoginResponse stored = new JsonParser().fromJson(UserPrefs.getInstance().getMobileUserData(), LoginResponse.class);
            String deviceId = Settings.Secure.getString(listener.getContentResolver(), Settings.Secure.ANDROID_ID);
            LoginRequest payload = new LoginRequest(stored.user.username, stored.user.password, deviceId);

            URL url = new URL("https://backend.example/application/api/mobile/login");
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
            writer.write(payload.toJson());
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

            LoginResponse loginModel = new JsonParser().fromJson(response.toString(), LoginResponse.class);
            if (loginModel == null) {
                // An unreadable answer keeps the stored login, as when offline.
                listener.showAnnouncement();
            } else if (!loginModel.success) {
                listener.showEmptyAnnouncement("🥵 รหัสผู้ใช้ถูกลบ ไม่พบผู้ใช่รายนี้แล้ว 🔐 กรุณาติดต่อ Admin เพื่อดำเนินการ 👩\u200D💼 ค่ะ");
            } else if (loginModel.account.status.equals("block")) {
                listener.showAnnouncementWithPopup("บล็อคผู้ใช้ : 📵 กรุณาแจ้งแอดมินเพื่อปลอดบล็อค ID ผู้ใช้นี้!", loginModel);
            } else {
                listener.showAnnouncement();
            }
        } catch (IOException | NoSuchAlgorithmException e) {
            listener.showAnnouncement();
        }
    }
}
