package spot;

/**
 * One spot (audio) file: its title and description, the file name it is saved under, its path
 * on the server, and who may see it.
 */
public class SportFileItem {
    public int id;
    public String title;
    public String description;
    public String fileName;
    public String path;
    /** "close" when the spot may not be played. */
    public String status;
    public String spotKey;
    public String labelSide;
    public String labelRight;
    public String labelOn;
    /** "private" or "public". */
    public String visibility;
    /** Code of the user who uploaded the spot. */
    public String ownerCode;
}
