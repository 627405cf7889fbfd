package events;

import com.google.gson.Gson;

/**
 * Socket message that tells the server this mobile signs out.
 */
public class LogoutEvent {
    public String api = "MOBILE";
    public String command = "logout";

    public String build() {
        return new Gson().toJson(this);
    }
}
