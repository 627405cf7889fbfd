/*
 * Logs text at debug level in chunks of at most 3000 characters: 7000 characters log as 3000, 3000
 * and 1000.
 */
package app.settings;

import android.util.Log;

public class LongLog {

    public static void logLong(String text) {
        if (text.length() > 3000) {
            Log.d("AKO2020_LOG", text.substring(0, 3000));
            logLong(text.substring(3000));
        } else {
            Log.d("AKO2020_LOG", text);
        }
    }


}
