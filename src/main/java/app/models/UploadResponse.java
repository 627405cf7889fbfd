package app.models;

import com.google.gson.Gson;

/**
 * The spot upload: built around the spot to send, and parsed back from the server's answer.
 */
public class UploadResponse {
    public boolean success;
    public String message;
    public SpotData spot;

    public UploadResponse(SpotData spot) {
        this.spot = spot;
    }

    /** The "form" part of the upload: the spot as JSON. */
    public String toFormData() {
        return new Gson().toJson(spot);
    }
}
