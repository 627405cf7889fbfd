package network;

import android.provider.Settings;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;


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

            String response = MobileApi.call("login", payload.toJson());

            LoginResponse loginModel = new JsonParser().fromJson(response, LoginResponse.class);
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
