/*
 * Resolves string resources by name at run time. resolvePackageName picks the package that holds
 * the resources, and lookupString reads a named string from that package.
 */
package app.config;

import android.content.Context;
import android.content.res.Resources;

public final class ResourceUtils {
    public static String resolvePackageName(Context context) {
        String resourcePackageName;
        try {
            // The package that owns the marker resource is used, and if the marker can't be found,
            // the context's own package name is the fallback.
            resourcePackageName = context.getResources().getResourcePackageName(app.res.LibraryStrings.packageMarker);
        } catch (Resources.NotFoundException e) {
            resourcePackageName = context.getPackageName();
        }
        return resourcePackageName;
    }

    public static final String lookupString(String name, Resources resources, String packageName) {
        int identifier = resources.getIdentifier(name, "string", packageName);

        // getIdentifier returns 0 when no such string exists, so null is returned without calling
        // getString.
        if (identifier != 0) {
            try {
                return resources.getString(identifier);
            } catch (Resources.NotFoundException ignored) {
                // A missing resource yields null.
            }
        }
        return null;
    }
}
