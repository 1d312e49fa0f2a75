package com.dradetra.app.Model;

/**
 * Chat token of system.php/rongcloudtoken.
 */
public class RongCloudTokenModel {

    private String token;

    public String getToken() {
        return token;
    }
}
