/*
 * Read-only holder for the account data a login or registration answers with, including the access
 * token. With no setters, only reflective filling sets these fields, so keep their names.
 */
package com.dradetra.app.Model;

/**
 * The logged-in user, answered by user.php/login and user.php/register_v_1_3.
 */
public class LoginModel {

    private String userid;
    private String username;
    private String email;
    private String avatar;
    private String mobile;
    private String realname;
    /**
     * The server-issued token for this login; nothing here can change it after the model is
     * filled.
     */
    private String accessToken;
    private int lovesort;
    private int groupid;

    /**
     * The user id is a String, unlike the int group id below.
     */
    public String getUserid() {
        return userid;
    }

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getMobile() {
        return mobile;
    }

    public String getRealname() {
        return realname;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public int getLovesort() {
        return lovesort;
    }

    public int getGroupid() {
        return groupid;
    }
}
