/*
 * Read-only holder for a full supply post with its author, text, time, hits and the ways to get in
 * touch. With no setters, only reflective filling sets these fields, so keep their names.
 */
package com.dradetra.app.Model;

/**
 * One supply post of community.php/supply/{id}. createdatetime is in seconds.
 */
public class SupplyModel {

    private String userid;
    private String username;
    private String avatar;
    private String title;
    private String content;
    private int lovesort;
    /**
     * Seconds: multiply by 1000 before building a Date; for example 1000 becomes 1,000,000 ms.
     */
    private long createdatetime;
    private int hits;
    /**
     * contact, mobile and qq are separate Strings, and any of them may be null if not filled.
     */
    private String contact;
    private String mobile;
    /**
     * money is text, not a number, as in SupplyItemModel.
     */
    private String money;
    private String qq;

    public String getUserid() {
        return userid;
    }

    public String getUsername() {
        return username;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public int getLovesort() {
        return lovesort;
    }

    public long getCreatedatetime() {
        return createdatetime;
    }

    public int getHits() {
        return hits;
    }

    public String getContact() {
        return contact;
    }

    public String getMobile() {
        return mobile;
    }

    public String getMoney() {
        return money;
    }

    public String getQq() {
        return qq;
    }
}
