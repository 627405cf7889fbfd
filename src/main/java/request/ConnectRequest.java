package request;

import com.google.gson.Gson;

import account.LoginResponse;

import app.settings.UserPrefs;

/**
 * Body of the connect request: the car picked in the car dialog, with the credentials of the
 * login saved just before that dialog opened.
 */
public class ConnectRequest {
    public String id;
    public String username;
    public String password;

    public ConnectRequest(String id) {
        this.id = id;
        LoginResponse login = new Gson().fromJson(UserPrefs.getInstance().getMobileUserData(), LoginResponse.class);
        username = login.user.username;
        password = login.user.password;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }
}
