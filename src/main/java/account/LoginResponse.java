package account;

import java.util.List;

import app.model.CarItem;

/**
 * Answer of the login and connect requests. It is also the JSON kept in UserPrefs' mobile user
 * data, so it must come back unchanged from Gson: plain fields only.
 */
public class LoginResponse {
    public boolean success;
    public boolean isUser;
    public boolean isCar;
    public boolean isDuplicate;
    public String id;
    public String mobile;
    public String session;
    /** true: the user menu (MenuFragment), false: the car home (MainMenuFragment). */
    public boolean menuMode;
    public Account account;
    public User user;
    public Data data;

    /** The user menu needs a user id, as the spot upload does. */
    public boolean hasMenuAccess() {
        return user != null && !user.userId.isEmpty();
    }

    /** The car home needs the code of the user's car. */
    public boolean hasMainAccess() {
        return user != null && !user.code.isEmpty();
    }

    public String getSessionKey() {
        return session;
    }

    /** The logged-in user as the screens and the web pages know it. */
    public static class User {
        public String userId;
        public String displayName;
        public String username;
        public String password;
        public AndroidKey androidKey;
        public String role;
        public String code;
    }

    /** Makes the calendar page's "android" value from the login session. */
    public static class AndroidKey {
        public String prefix;

        public String apply(String session) {
            return prefix + session;
        }
    }

    /** The account record, also kept by SessionManager for the tracking payloads. */
    public static class Account {
        public String username;
        public String password;
        public int userId;
        public String nickname;
        public String pathImage;
        public CarItem car;
        public String code;
        public String status;
        public String sessionKey;
    }

    public static class Data {
        public CarItem car;
        public CarList cars;
        public String topic;
    }

    public static class CarList {
        public List<CarItem> items;
    }
}
