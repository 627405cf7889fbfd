package app.settings;

import android.content.Context;
import android.content.SharedPreferences;

public class TimePrefs {

    private static TimePrefs instance = null;
    private SharedPreferences prefs = null;

    //region  G E T / S E T

    public TimePrefs() {
    }

    public static TimePrefs getInstance() {
        if (instance == null) {
            instance = new TimePrefs();
        }

        return instance;
    }

    public void clear() {
        if (prefs != null)
            prefs.edit().clear().apply();
    }

    public long getTime(String key) {
        return prefs.getLong(key, 0);
    }

    public long getCounter(String key) {
        return prefs.getLong(key, 0);
    }

    //endregion

    //region  P U B L I C   S T U F F

    public void init(Context context) {
        prefs = context.getSharedPreferences("data_time_perf", Context.MODE_PRIVATE);
    }

    public void putTime(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public void putCounter(String key, long counter) {
        prefs.edit().putLong(key, counter).apply();
    }

    //endregion

}
