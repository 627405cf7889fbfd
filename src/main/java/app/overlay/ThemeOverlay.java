package app.overlay;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

/** Wraps a view's context in the overlay theme the view names with {@code android:theme}. */
public final class ThemeOverlay {

    /**
     * Returns the context unchanged when no overlay theme is set, or when it already carries that
     * theme; otherwise a wrapper that applies the theme on top of the context's own.
     */
    public static Context wrap(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        TypedArray a = context.obtainStyledAttributes(attributeSet, new int[] {android.R.attr.theme}, defStyleAttr, defStyleRes);
        int themeId = a.getResourceId(0, 0);
        a.recycle();
        boolean hasOverlay = context instanceof ContextThemeWrapper && ((ContextThemeWrapper) context).getThemeResId() == themeId;
        if (themeId == 0 || hasOverlay) {
            return context;
        }
        return new ContextThemeWrapper(context, themeId);
    }
}
