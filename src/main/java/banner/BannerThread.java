package banner;

import android.content.pm.PackageManager;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;


import com.valneza.akomedia.MainActivity;

import app.ui.UpdateFragment;
import app.update.UpdateInfo;
import json.JsonParser;
import network.MobileApi;

/**
 * Asks the server for the latest app version and, when it is newer than this app's versionName,
 * switches MainActivity to the UpdateFragment. Otherwise, and on any failure, nothing happens.
 */
public class BannerThread extends Thread {

    private final MainActivity listener;

    public BannerThread(MainActivity listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        super.run();
        try {
            String response = MobileApi.call("version", null);

            UpdateInfo info = new JsonParser().fromJson(response, UpdateInfo.class);
            String appVersion = listener.getPackageManager()
                    .getPackageInfo(listener.getPackageName(), 0).versionName;
            if (info != null && isNewer(info.getVersionName(), appVersion)) {
                listener.runOnUiThread(() -> listener.switchFragment(new UpdateFragment(info)));
            }
        } catch (IOException | NoSuchAlgorithmException | PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /** Compares dotted version numbers part by part, so "1.1.36" is newer than "1.1.35". */
    private static boolean isNewer(String latest, String current) {
        String[] latestParts = latest.split("\\.");
        String[] currentParts = current.split("\\.");
        for (int i = 0; i < Math.max(latestParts.length, currentParts.length); i++) {
            int l = i < latestParts.length ? Integer.parseInt(latestParts[i]) : 0;
            int c = i < currentParts.length ? Integer.parseInt(currentParts[i]) : 0;
            if (l != c) {
                return l > c;
            }
        }
        return false;
    }
}
