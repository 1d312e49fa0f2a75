/*
 * Read-only holder for one comment's author details and text. It declares no setters and no
 * constructor, so its fields can only be filled from outside its own code, and any field left
 * unfilled reads as null or 0.
 */
package com.dradetra.app.Model;

/**
 * One comment of community.php/weibocomments.
 */
public class WeiboCommentModel {

    private String userid;
    private String username;
    private String avatar;
    private int lovesort;
    private String cmcontent;
    private int age;
    private String province;
    private String city;

    public String getUserid() {
        return userid;
    }

    public String getUsername() {
        return username;
    }

    public String getAvatar() {
        return avatar;
    }

    public int getLovesort() {
        return lovesort;
    }

    public String getCmcontent() {
        return cmcontent;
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
}
