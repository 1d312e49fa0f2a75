/*
 * Holds a supply search: user id and title filters plus an offset and pagesize window. The ints
 * start at 0 until set, and nothing here reads the fields back.
 */
package com.dradetra.app.API.Paramter;

/**
 * Body of community.php/supplys.
 */
public class SearchSupplyParameter {

    private String userid;
    private String title;
    private int offset;
    private int pagesize;

    public void setUserid(String userid) {
        this.userid = userid;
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
