package com.dradetra.app.API.Paramter;

/**
 * Body of user.php/uploadprofile: the avatar as Base64 of a PNG, like RegisterParameter.profile.
 */
public class ProfileParameter {

    private String profile;

    public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }
}
