/*
 * Carries the user id, user name and portraitUri sent to fetch a RongCloud token. Only portraitUri
 * has a getter, so it alone can be read back after being set.
 */
package com.dradetra.app.API.Paramter;

/**
 * Body of system.php/rongcloudtoken.
 */
public class RongCloudParameter {

    private String userid;
    private String username;
    private String portraitUri;

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPortraitUri() {
        return portraitUri;
    }

    public void setPortraitUri(String portraitUri) {
        this.portraitUri = portraitUri;
    }
}
