package user;

import account.LoginResponse;

/**
 * A user update read as the account: its status and session key.
 */
public class UserStatusMessage {
    public LoginResponse.Account user;
}
