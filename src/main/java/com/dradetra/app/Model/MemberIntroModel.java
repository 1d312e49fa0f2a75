/*
 * Read-only holder for the three fields needed to show a user briefly: id, name and avatar.
 */
package com.dradetra.app.Model;

/**
 * Short profile of user.php/userintro/{userid}.
 */
public class MemberIntroModel {

    private String userid;
    private String username;
    private String avatar;

    public String getUserid() {
        return userid;
    }

    public String getUsername() {
        return username;
    }

    public String getAvatar() {
        return avatar;
    }
}
