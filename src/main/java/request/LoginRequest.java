/*
 * Login request body: the constructor stores all three fields as given, and toJson serializes them
 * with Gson, so the field names become the JSON keys.
 */
package request;

import com.google.gson.Gson;

/**
 * Body of the login request.
 */
public class LoginRequest {
    public String username;
    public String password;
    public String deviceId;

    public LoginRequest(String username, String password, String deviceId) {
        this.username = username;
        this.password = password;
        this.deviceId = deviceId;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }
}
