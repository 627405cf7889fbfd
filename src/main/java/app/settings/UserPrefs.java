/*
 * Keeps user, sport-service and tracking values in one private SharedPreferences file behind a
 * single shared instance. init must run before any other method, since every read and write goes
 * through the preferences it opens. Most methods map one fixed key to a getter and setter with
 * defaults of 0 or an empty string. The image-key list is a ';'-joined string whose entries name
 * other keys, so clearing it removes those entries too.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;

import json.JsonParser;
import app.tracking.DistanceLog;

public class UserPrefs {

    private static UserPrefs instance = null;
    private SharedPreferences prefs = null;

    private final String userDataKey = "MOBILE_USER_DATA_PREF";

    private final String sportPrivateKey = "SPORT_PRIVATE_SERVICE_PREF";
    private final String sportPublicKey = "SPORT_PUBLIC_SERVICE_PREF";

    private final String sportTrackingTodayKey = "SPORT_TRACKING_TODAY_PREF";
    private final String mobileTrackingTodayKey = "MOBILE_TRACKING_TODAY_PREF";
    private final String sportTrackingServiceKey = "SPORT_TRACKING_SERVICE_PREF";

    private final String projectsDistanceKey = "PROJECTS_DISTANCE_DAY_PREF";
    private final String projectsImagesKey = "PROJECTS_IMAGES_DAY_PREF";

    public UserPrefs() {
    }

    public static UserPrefs getInstance() {
        if (instance == null) {
            instance = new UserPrefs();
        }

        return instance;
    }


    /**
     * Each value is written in its own apply; the distance entry is reset to the JSON of a new
     * DistanceLog, the same value getProjectsDistance returns when unset.
     */
    public void resetTracking() {
        prefs.edit().putLong(this.sportTrackingTodayKey, 0).apply();
        prefs.edit().putString(this.sportTrackingServiceKey, "").apply();
        prefs.edit().putString(this.projectsDistanceKey, new JsonParser().toJson(new DistanceLog())).apply();
    }

    public void clearImageKeys(){
        if (prefs.getString(this.projectsImagesKey, "").isEmpty())
            return;

        // Every listed key's own entry is removed before the list itself is emptied.
        for(String key : prefs.getString(this.projectsImagesKey, "").split(";"))
            prefs.edit().remove(key).apply();

        prefs.edit().putString(this.projectsImagesKey, "").apply();
    }

    /**
     * Any earlier copy of the key is dropped and it is appended last: adding "b" to "a;b;c" stores
     * "a;c;b". Keys must not contain ';', which separates them.
     */
    public void addImageKey(String key){
        String tempKey = prefs.getString(this.projectsImagesKey, "");
        StringBuilder builder = new StringBuilder();

        if (!tempKey.isEmpty())
            for(String sKey : tempKey.split(";"))
                if (!sKey.equals(key)) builder.append(sKey).append(";");

        builder.append(key);

        prefs.edit().putString(this.projectsImagesKey, builder.toString()).apply();
    }

    public int getIntValue(String key) {
        return prefs.getInt(key, 0);
    }

    public String getSportPrivateService() {
        return prefs.getString(this.sportPrivateKey, "");
    }

    public String getProjectsDistance() {
        return prefs.getString(this.projectsDistanceKey, new JsonParser().toJson(new DistanceLog()));
    }

    public long getSportTrackingToday() {
        return prefs.getLong(this.sportTrackingTodayKey, 0);
    }

    public long getMobileTrackingToday() {
        return prefs.getLong(this.mobileTrackingTodayKey, 0);
    }

    public String getMobileUserData() {
        return prefs.getString(this.userDataKey, "");
    }

    public String getSportPublicService() {
        return prefs.getString(this.sportPublicKey, "");
    }

    public String getSportTrackingService() {
        return prefs.getString(this.sportTrackingServiceKey, "");
    }

    /**
     * Reads the same key as getSportTrackingToday.
     */
    public long getSportTrackingTodayMillis() {
        return prefs.getLong(sportTrackingTodayKey, 0);
    }

    /**
     * The file is opened in private mode; until this runs, prefs is null.
     */
    public void init(Context context) {
        prefs = context.getSharedPreferences("data_ako_2020_perf", Context.MODE_PRIVATE);
    }

    public void setIntValue(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public void setSportPrivateService(String privateSport) {
        prefs.edit().putString(sportPrivateKey, privateSport).apply();
    }

    public void setProjectsDistance(String text) {
        prefs.edit().putString(projectsDistanceKey, text).apply();
    }

    public void setSportTrackingToday(long dateLong) {
        prefs.edit().putLong(sportTrackingTodayKey, dateLong).apply();
    }

    public void setMobileTrackingToday(long dateLong) {
        prefs.edit().putLong(mobileTrackingTodayKey, dateLong).apply();
    }

    public void setMobileUserData(String text) {
        prefs.edit().putString(userDataKey, text).apply();
    }

    public void setSportPublicService(String publicSport) {
        prefs.edit().putString(sportPublicKey, publicSport).apply();
    }

    public void setSportTrackingService(String text) {
        prefs.edit().putString(sportTrackingServiceKey, text).apply();
    }

    /**
     * The parameter shadows the field, so this. is needed to pick the key name rather than the
     * value.
     */
    public void setSportTrackingTodayMillis(long sportTrackingTodayKey) {
        prefs.edit().putLong(this.sportTrackingTodayKey, sportTrackingTodayKey).apply();
    }
}
