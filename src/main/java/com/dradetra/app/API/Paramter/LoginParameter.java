package com.dradetra.app.API.Paramter;

/**
 * Body of user.php/login. password is the MD5 hex of the password.
 */
public class LoginParameter {

    private String username;
    private String password;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
