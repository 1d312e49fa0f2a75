/*
 * Holds the sort key plus the offset and pagesize window for listing responses. There are only
 * setters; order starts null and both ints start at 0.
 */
package com.dradetra.app.API.Paramter;

/**
 * Body of ResponseClient.responselist. order is e.g. "update_date".
 */
public class SearchResponseParameter {

    private String order;
    private int offset;
    private int pagesize;

    public void setOrder(String order) {
        this.order = order;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setPagesize(int pagesize) {
        this.pagesize = pagesize;
    }
}
