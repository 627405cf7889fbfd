/*
 * Builds the device-side tracking message around a TrackingPayload; its username and password are
 * read from SessionManager when the object is created.
 */
package app.tracking;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import session.SessionManager;

public class TrackingRequest {

    @SerializedName("api")
    public String api = "DEVICE";


    @SerializedName("command")
    public String command = "tracking";


    @SerializedName("name")
    public String name = "location";


    @SerializedName("user")
    public String user = SessionManager.getInstance().getAccount().username;


    @SerializedName("password")
    public String password = SessionManager.getInstance().getAccount().password;

    @SerializedName("data")
    public TrackingPayload data;

    public TrackingRequest(TrackingPayload trackingData) {
        data = trackingData;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    public String dataToJson() {
        // Serializes only the payload, leaving out api, command, name and the credentials.
        return new Gson().toJson(this.data);
    }
}
