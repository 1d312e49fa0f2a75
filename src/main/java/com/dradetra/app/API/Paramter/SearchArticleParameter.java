/*
 * Holds an article search: user id, an int category, title text, and an offset and pagesize
 * window, all set through setters and none read back here. A new instance has category 0, not the
 * -1 that means all, until setCategory is called.
 */
package com.dradetra.app.API.Paramter;

/**
 * Body of community.php/hots. category -1 = all.
 */
public class SearchArticleParameter {

    private String userid;
    private int category;
    private String title;
    private int offset;
    private int pagesize;

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setPagesize(int pagesize) {
        this.pagesize = pagesize;
    }
}
