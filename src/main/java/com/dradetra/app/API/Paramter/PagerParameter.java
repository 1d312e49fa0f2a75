package com.dradetra.app.API.Paramter;

/**
 * Paging body of the member lists (visitor, zans, following, follower, block).
 */
public class PagerParameter {

    private int offset;
    private int pagesize;

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setPagesize(int pagesize) {
        this.pagesize = pagesize;
    }
}
