package app.theme;

/** Theme attributes read by the app's own widgets. */
public final class Attrs {
    /** Boolean: whether ThemedTextView applies the line height of a text appearance (default true). */
    public static final int lineHeightEnabled = com.valneza.akomedia.R.attr.textAppearanceLineHeightEnabled;
}
