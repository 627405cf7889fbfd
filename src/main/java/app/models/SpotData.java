package app.models;

import com.google.gson.annotations.SerializedName;

/**
 * A spot being uploaded from a shared audio file, and the spot the server answers with. The name
 * travels as "title", the key SportFileItem reads from the same socket message.
 */
public class SpotData {
    public String id;
    @SerializedName("title")
    public String name;
    public String size;
    public String duration;
    public String path;
    /** The owner: the id of the user who uploads it. */
    public String author;
    public String status;

    public SpotData(String userId) {
        author = userId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }
}
