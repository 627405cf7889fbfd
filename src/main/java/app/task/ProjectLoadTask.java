package app.task;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;


import account.LoginResponse;
import app.fragments.PdfListFragment;
import app.model.ProjectInfo;
import app.settings.UserPrefs;
import json.JsonParser;
import network.MobileApi;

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

            String response = MobileApi.call("projects", new JsonParser().toJson(payload));

            if (listener == null) {
                return;
            }
            ProjectInfo[] projects = new JsonParser().fromJson(response, ProjectInfo[].class);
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
