package app.res;

/**
 * A string resource that ships with the Play services library, used to ask which package the
 * merged library resources belong to.
 */
public final class LibraryStrings {
    public static final int packageMarker = com.google.android.gms.common.R.string.common_google_play_services_unknown_issue;
}
