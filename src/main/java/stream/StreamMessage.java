package stream;

/**
 * Head of every socket message: who sent it (source DEVICE, MOBILE or WEB), its kind (type
 * "sync", "upload" or "image"), and for WEB changes the action and the table.
 */
public class StreamMessage {
    public String source;
    public String type;
    public String action;
    public String table;

    public boolean isSyncFrom(String from) {
        return source.equals(from) && "sync".equals(type);
    }

    public boolean isUploadFrom(String from) {
        return source.equals(from) && "upload".equals(type);
    }

    public boolean isImageFrom(String from) {
        return source.equals(from) && "image".equals(type);
    }
}
