/*
 * Builds the top-level tracking message. It carries fixed api, command and name strings, the
 * account's username, password and android id read from SessionManager, and a TrackingData body.
 * toJson serializes the whole message with Gson.
 */
package app.tracking;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import session.SessionManager;

public class TrackingEnvelope {

    @SerializedName("api")
    public final String api;

    @SerializedName("command")
    public final String command;

    @SerializedName("name")
    public final String name;

    @SerializedName("user")
    public String user;

    @SerializedName("password")
    public String password;

    @SerializedName("android_id")
    public String androidId;

    @SerializedName("data")
    public TrackingData data;

    /** Only in an incoming image message: which device and camera took the image. */
    public Detail detail;

    public static class Detail {
        public Device device;
        public Camera camera;
    }

    public static class Device {
        public String id;
    }

    public static class Camera {
        public String name;
    }

    public TrackingEnvelope(TrackingData trackingData) {
        api       = "MOBILE";
        command   = "tracking";
        name      = "location";
        user      = SessionManager.getInstance().getAccount().username;
        password  = SessionManager.getInstance().getAccount().password;
        data      = trackingData;
        // The android id is read from the account's car, so the account must have a car set before
        // this constructor runs.
        androidId = SessionManager.getInstance().getAccount().car.androidId;
    }

    public String toJson() {
        // Each call creates a new Gson. detail has no SerializedName, so it is written under its
        // own field name, and null fields such as an unset detail are left out.
        return new Gson().toJson(this);
    }
}
