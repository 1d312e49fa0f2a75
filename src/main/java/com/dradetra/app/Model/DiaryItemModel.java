/*
 * Read-only holder for one diary list row: id, title, author name, time, text, and counts of
 * comments and hits. With no setters, only reflective filling sets these fields, so keep their
 * names.
 */
package com.dradetra.app.Model;

/**
 * One row of community.php/diarys. createdatetime is in seconds.
 */
public class DiaryItemModel {

    private int diaryid;
    private String title;
    private String username;
    /**
     * To build a Date, multiply by 1000 first; for example 1000 seconds becomes 1,000,000 ms.
     */
    private long createdatetime;
    private String content;
    private int lovesort;
    private int commentcount;
    private int hits;

    public int getDiaryid() {
        return diaryid;
    }

    public String getTitle() {
        return title;
    }

    public String getUsername() {
        return username;
    }

    public long getCreatedatetime() {
        return createdatetime;
    }

    public String getContent() {
        return content;
    }

    public int getLovesort() {
        return lovesort;
    }

    public int getCommentcount() {
        return commentcount;
    }

    public int getHits() {
        return hits;
    }
}
