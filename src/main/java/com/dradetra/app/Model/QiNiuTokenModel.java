package com.dradetra.app.Model;

/**
 * Upload token of system.php/qiniutoken.
 */
public class QiNiuTokenModel {

    private String token;

    public String getToken() {
        return token;
    }
}
