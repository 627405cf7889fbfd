package app.attrs;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/** Reads dimensions from styled attributes, following a value that points at a theme attribute. */
public final class DimensionResolver {

    /**
     * The size in pixels at index, or defaultValue when absent. A value written as
     * {@code ?attr/name} is looked up in the context's theme.
     */
    public static int getDimensionPixelSize(Context context, TypedArray attributes, int index, int defaultValue) {
        TypedValue value = new TypedValue();
        if (!attributes.getValue(index, value) || value.type != TypedValue.TYPE_ATTRIBUTE) {
            return attributes.getDimensionPixelSize(index, defaultValue);
        }
        TypedArray styledAttrs = context.getTheme().obtainStyledAttributes(new int[] {value.data});
        int dimension = styledAttrs.getDimensionPixelSize(0, defaultValue);
        styledAttrs.recycle();
        return dimension;
    }
}
