package app.attrs;

import android.content.Context;
import android.util.TypedValue;

/** Reads attribute values from a context's theme. */
public final class AttributeResolver {

    /** The theme's boolean for attr, or defaultValue when the theme has none or it is not a boolean. */
    public static boolean resolveBoolean(Context context, int attr, boolean defaultValue) {
        TypedValue typedValue = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, typedValue, true)
                && typedValue.type == TypedValue.TYPE_INT_BOOLEAN) {
            return typedValue.data != 0;
        }
        return defaultValue;
    }
}
