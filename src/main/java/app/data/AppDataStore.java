package app.data;

import com.google.gson.Gson;

import java.util.ArrayList;

import app.settings.UserPrefs;

import spot.SpotList;

/**
 * The public spots. The list is kept in UserPrefs, so the downloaded files it names survive a
 * restart.
 */
public class AppDataStore {
    private static AppDataStore instance;
    private SpotList spots;

    public static AppDataStore getInstance() {
        if (instance == null) {
            instance = new AppDataStore();
        }
        return instance;
    }

    private AppDataStore() {
        String json = UserPrefs.getInstance().getSportPublicService();
        spots = json.isEmpty() ? new SpotList(new ArrayList<>()) : new Gson().fromJson(json, SpotList.class);
    }

    public SpotList getSpots() {
        return spots;
    }

    public void setSpots(SpotList spots) {
        this.spots = spots;
        UserPrefs.getInstance().setSportPublicService(new Gson().toJson(spots));
    }
}
