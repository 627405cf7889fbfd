package user;

import account.LoginResponse;

/**
 * A user update read as the login's user.
 */
public class UserMessage {
    public LoginResponse.User user;
}
