package app.theme;

/**
 * Attribute sets ThemedTextView reads, each sorted by attribute id as obtainStyledAttributes
 * needs, with the index of every attribute in its set. The compat lineHeight is AppCompat's.
 */
public final class Styleables {
    public static final int[] themedTextView = {
            android.R.attr.textAppearance, android.R.attr.lineHeight, androidx.appcompat.R.attr.lineHeight};
    public static final int themedTextViewTextAppearance = 0;
    public static final int themedTextViewLineHeight = 1;
    public static final int themedTextViewLineHeightCompat = 2;

    public static final int[] textAppearance = {android.R.attr.lineHeight, androidx.appcompat.R.attr.lineHeight};
    public static final int textAppearanceLineHeight = 0;
    public static final int textAppearanceLineHeightCompat = 1;
}
