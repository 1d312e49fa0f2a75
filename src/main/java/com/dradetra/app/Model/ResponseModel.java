/*
 * Read-only holder for one post with its author's id, name, avatar, age, province and city. With
 * no setters, only reflective filling sets these fields, so keep their names.
 */
package com.dradetra.app.Model;

/**
 * One post of response.php/responselist. imageUrl is the photo's URL.
 */
public class ResponseModel {

    private String userid;
    private String username;
    private String avatar;
    /**
     * Two image URLs: avatar is the author's portrait and imageUrl the posted photo.
     */
    private String imageUrl;
    private int lovesort;
    private int age;
    private String province;
    private String city;
    /**
     * The post's text.
     */
    private String respondContent;

    public String getUserid() {
        return userid;
    }

    public String getUsername() {
        return username;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getLovesort() {
        return lovesort;
    }

    public int getAge() {
        return age;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getRespondContent() {
        return respondContent;
    }
}
