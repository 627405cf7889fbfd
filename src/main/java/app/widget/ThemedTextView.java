/*
 * Text view that, when a theme attribute enables it, takes its line height from its text
 * appearance. At construction it first checks whether the view's own attributes already set a line
 * height. Only if they don't does it look up the text appearance resource and apply that
 * appearance's line height. setTextAppearance repeats the last step for appearances set later.
 */
package app.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.theme.Styleables;

public class ThemedTextView extends AppCompatTextView {
    public ThemedTextView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, android.R.attr.textViewStyle);
    }

    public ThemedTextView(Context context, AttributeSet attributeSet, int style) {
        // The context is wrapped by ThemeOverlay before the superclass receives it, and getContext
        // then returns that wrapped context for the theme reads below.
        super(app.overlay.ThemeOverlay.wrap(context, attributeSet, style, 0), attributeSet, style);
        applyThemeAttributes(attributeSet, style, 0);
    }

    private static boolean isLineHeightEnabled(Context context) {
        // true is passed as the default for when the attribute isn't set.
        return app.attrs.AttributeResolver.resolveBoolean(context, app.theme.Attrs.lineHeightEnabled, true);
    }

    private static int resolveAttribute(
            Context context, TypedArray typedArray, int... indices) {
        int result = -1;
        // Tries each index in order and stops at the first that yields a size of zero or more, so
        // -1 means none of them did.
        for (int i = 0; i < indices.length && result < 0; i++) {
            result = app.attrs.DimensionResolver.getDimensionPixelSize(context, typedArray, indices[i], -1);
        }
        return result;
    }

    private static int readLineHeightAttr(
            Resources.Theme theme, AttributeSet attributeSet, int widgetAttr, int widgetStyleAttr) {
        TypedArray textViewAttrs = theme.obtainStyledAttributes(
                attributeSet, Styleables.themedTextView, widgetAttr, widgetStyleAttr);
        // The text appearance resource id, or -1 when none is set.
        int lineHeightAttr = textViewAttrs.getResourceId(Styleables.themedTextViewTextAppearance, -1);
        // Each TypedArray is recycled once read so the pooled array can be reused.
        textViewAttrs.recycle();
        return lineHeightAttr;
    }

    private static boolean hasLineHeightAttr(
            Context context, Resources.Theme theme, AttributeSet attributeSet, int widgetAttr, int widgetStyleAttr) {
        TypedArray textViewAttrs = theme.obtainStyledAttributes(
                attributeSet, Styleables.themedTextView, widgetAttr, widgetStyleAttr);
        boolean hasValue =
                resolveAttribute(
                        context,
                        textViewAttrs,
                        Styleables.themedTextViewLineHeight,
                        Styleables.themedTextViewLineHeightCompat)
                        != -1;
        textViewAttrs.recycle();
        return hasValue;
    }

    private void applyThemeAttributes(AttributeSet attributeSet, int widgetAttr, int widgetStyleAttr) {
        Context context = getContext();
        if (!isLineHeightEnabled(context)) {
            return;
        }
        Resources.Theme theme = context.getTheme();
        // A line height set directly on the view or its style wins over the one from the text
        // appearance.
        if (hasLineHeightAttr(context, theme, attributeSet, widgetAttr, widgetStyleAttr)) {
            return;
        }
        int lineHeightAttr = readLineHeightAttr(theme, attributeSet, widgetAttr, widgetStyleAttr);
        if (lineHeightAttr == -1) {
            return;
        }
        applyLineHeight(theme, lineHeightAttr);
    }

    private void applyLineHeight(Resources.Theme theme, int textAppearanceResId) {
        TypedArray textAppearance = theme.obtainStyledAttributes(textAppearanceResId, Styleables.textAppearance);
        int lineHeight = resolveAttribute(getContext(), textAppearance,
                Styleables.textAppearanceLineHeight, Styleables.textAppearanceLineHeightCompat);
        textAppearance.recycle();
        // A negative result means neither line height attribute was set, so the current line
        // height is kept.
        if (lineHeight >= 0) {
            setLineHeight(lineHeight);
        }
    }

    @Override
    public void setTextAppearance(Context context, int resId) {
        super.setTextAppearance(context, resId);
        if (!isLineHeightEnabled(context)) {
            return;
        }
        // Applies the new appearance's line height after the superclass has applied the rest of
        // it.
        applyLineHeight(context.getTheme(), resId);
    }
}
