/*
 * Holds the four string fields of the server's version reply as JsonParser fills them. It has only
 * getters, so values come from parsing.
 */
package app.update;

/**
 * A newer app version offered for download.
 */
public class UpdateInfo {
    private String version;
    private String versionName;
    private String versionLabel;
    private String downloadUrl;

    public String getVersion() {
        return version;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getVersionLabel() {
        return versionLabel;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }
}
