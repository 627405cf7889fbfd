package app.tracking;

import session.SessionManager;

public class TrackingEnvelope {

    @n5.c_2("api")
    public final String api;

    @n5.c_2("command")
    public final String command;

    @n5.c_2("name")
    public final String name;

    @n5.c_2("user")
    public String user;

    @n5.c_2("password")
    public String password;

    @n5.c_2("android_id")
    public String androidId;

    @n5.c_2("data")
    public TrackingData data;

    public TrackingEnvelope(TrackingData trackingData) {
        api       = "MOBILE";
        command   = "tracking";
        name      = "location";
        user      = SessionManager.getInstance().getAccount().username;
        password  = SessionManager.getInstance().getAccount().password;
        data      = trackingData;
        androidId = SessionManager.getInstance().getAccount().car.androidId;
    }

    public String toJson() {
        m5.e_2 gson = new m5.e_2();
        return gson.s(this);
    }
}
