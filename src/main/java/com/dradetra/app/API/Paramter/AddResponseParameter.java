package com.dradetra.app.API.Paramter;

/**
 * Body of ResponseClient.response. imageurl is the URL of the uploaded photo.
 */
public class AddResponseParameter {

    private String imageurl;
    private String content;

    public String getImageurl() {
        return imageurl;
    }

    public void setImageurl(String imageurl) {
        this.imageurl = imageurl;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
