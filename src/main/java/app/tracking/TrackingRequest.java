package app.tracking;

import session.SessionManager;

public class TrackingRequest {

    @n5.c_2("api")
    public String api = "DEVICE";


    @n5.c_2("command")
    public String command = "tracking";


    @n5.c_2("name")
    public String name = "location";


    @n5.c_2("user")
    public String user = SessionManager.getInstance().getAccount().username;


    @n5.c_2("password")
    public String password = SessionManager.getInstance().getAccount().password;

    @n5.c_2("data")
    public TrackingPayload data;

    public TrackingRequest(TrackingPayload trackingData) {
        data = trackingData;
    }

    public String toJson() {
        m5.e_2 gson = new m5.e_2();
        return gson.s(this);
    }

    public String dataToJson() {
        m5.e_2 gson = new m5.e_2();
        return gson.s(this.data);
    }
}
