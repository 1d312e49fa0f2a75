/*
 * Read-only holder for a full diary with its author's id, name and avatar, plus hit and comment
 * counts. With no setters, only reflective filling sets these fields, so their names must stay as
 * they are.
 */
package com.dradetra.app.Model;

/**
 * One diary of community.php/diary/{id}. createdatetime is in seconds.
 */
public class DiaryModel {

    /**
     * Here the author id is a String, while the diary ids in the row models are ints.
     */
    private String userid;
    private String username;
    private String title;
    private String avatar;
    private int lovesort;
    private String content;
    /**
     * Seconds: multiply by 1000 before comparing with System.currentTimeMillis().
     */
    private long createdatetime;
    private int hits;
    private int commentcount;

    public String getUserid() {
        return userid;
    }

    public String getUsername() {
        return username;
    }

    public String getTitle() {
        return title;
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

    public long getCreatedatetime() {
        return createdatetime;
    }

    public int getHits() {
        return hits;
    }

    public int getCommentcount() {
        return commentcount;
    }
}
