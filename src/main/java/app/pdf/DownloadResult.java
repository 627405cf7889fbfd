package app.pdf;

/**
 * Answer of a PDF request: the file's name and its path on the server, or a failure message.
 */
public class DownloadResult {
    public boolean success;
    public String message;
    public String name;
    public String path;
}
