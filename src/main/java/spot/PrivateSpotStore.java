package spot;

import com.google.gson.Gson;

import java.util.ArrayList;

import app.settings.UserPrefs;

/**
 * The user's private spots. The list is kept in UserPrefs, so the downloaded files it names
 * survive a restart.
 */
public class PrivateSpotStore {
    private static PrivateSpotStore instance;
    private SpotList spots;

    public static PrivateSpotStore getInstance() {
        if (instance == null) {
            instance = new PrivateSpotStore();
        }
        return instance;
    }

    private PrivateSpotStore() {
        String json = UserPrefs.getInstance().getSportPrivateService();
        spots = json.isEmpty() ? new SpotList(new ArrayList<>()) : new Gson().fromJson(json, SpotList.class);
    }

    public SpotList getSpots() {
        return spots;
    }

    public void setSpots(SpotList spots) {
        this.spots = spots;
        UserPrefs.getInstance().setSportPrivateService(new Gson().toJson(spots));
    }
}
