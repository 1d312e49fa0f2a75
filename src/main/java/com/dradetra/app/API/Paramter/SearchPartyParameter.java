/*
 * Holds only the paging window of a party list, offset and pagesize, both 0 until set.
 */
package com.dradetra.app.API.Paramter;

/**
 * Body of community.php/partys.
 */
public class SearchPartyParameter {

    private int offset;
    private int pagesize;

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setPagesize(int pagesize) {
        this.pagesize = pagesize;
    }
}
