/*
 * Read-only holder for one short post: its author's details, the text, counts and a list of
 * photos, each photo held in the nested static class. Neither class declares setters or a
 * constructor, so fields are filled from outside their own code. Fields never filled read as null
 * or 0, and this includes the photo list.
 */
package com.dradetra.app.Model;

import java.util.List;

/**
 * One short post (碎碎念) of community.php/weibo.
 */
public class WeiboModel {

    private int wbid;
    private String userid;
    private String username;
    private String avatar;
    private int lovesort;
    private String content;
    private int age;
    private String astro;
    private String province;
    private String city;
    private int commentsCount;
    private int zans;
    private List<WeiboPhto> photolist;

    public int getWbid() {
        return wbid;
    }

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

    public String getContent() {
        return content;
    }

    public int getAge() {
        return age;
    }

    public String getAstro() {
        return astro;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public int getCommentsCount() {
        return commentsCount;
    }

    public int getZans() {
        return zans;
    }

    /**
     * Hands out the field's own list reference, so changes made through it change this post.
     */
    public List<WeiboPhto> getPhotolist() {
        return photolist;
    }

    /**
     * One photo of a post; photopath is its URL.
     */
    public static class WeiboPhto {

        private String photopath;

        public String getPhotopath() {
            return photopath;
        }
    }
}
