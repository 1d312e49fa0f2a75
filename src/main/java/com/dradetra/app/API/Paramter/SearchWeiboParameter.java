/*
 * Holds a weibo feed query: the user id plus an offset and pagesize window, all set through
 * setters and never read back here.
 */
package com.dradetra.app.API.Paramter;

/**
 * Body of community.php/weibo.
 */
public class SearchWeiboParameter {

    private String userid;
    private int offset;
    private int pagesize;

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setPagesize(int pagesize) {
        this.pagesize = pagesize;
    }
}
