/*
 * Looks up configuration strings. One helper finds a value by name in two parallel arrays. The
 * other reads the google_app_id string resource through ResourceUtils, after choosing which
 * resource package to search.
 */
package app.config;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

public final class GoogleAppIdResolver {

    public static String findMatchingValue(String name, String[] names, String[] values) {
        com.google.android.gms.common.internal.Preconditions.checkNotNull(names);
        com.google.android.gms.common.internal.Preconditions.checkNotNull(values);

        // Only indices present in both arrays are searched. For names {a,b,c} and values {1,2},
        // name c is never reached and null is returned.
        int listLength = Math.min(names.length, values.length);

        for (int i = 0; i < listLength; i++) {
            String currentName = names[i];

            // A null name matches a null entry, and with duplicate names the first match wins.
            if ((name == null && currentName == null) || (name != null && name.equals(currentName))) {
                return values[i];
            }
        }

        return null;
    }

    public static String getGoogleAppId(final Context context, final String firebaseDbUrl, final String packageName) {
        com.google.android.gms.common.internal.Preconditions.checkNotNull(context);
        Resources resources = context.getResources();

        // A null or empty package name falls back to ResourceUtils.resolvePackageName, and null
        // comes back when the string resource is absent.
        return ResourceUtils.lookupString("google_app_id", resources,
            TextUtils.isEmpty(packageName)
                ? ResourceUtils.resolvePackageName(context)
                : packageName);
    }
}
