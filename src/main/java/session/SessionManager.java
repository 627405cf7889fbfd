package session;

import account.LoginResponse;

/**
 * Holds the current user's account. The socket syncs set it; signing out sets null.
 */
public class SessionManager {
    private static SessionManager instance;
    private LoginResponse.Account account;

    public static SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    public LoginResponse.Account getAccount() {
        return account;
    }

    public void setUser(LoginResponse.Account account) {
        this.account = account;
    }
}
