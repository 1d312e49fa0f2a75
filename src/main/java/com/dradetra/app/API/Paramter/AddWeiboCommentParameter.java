/*
 * Carries a weibo post id and comment text; there are only setters, so nothing here reads the
 * fields back.
 */
package com.dradetra.app.API.Paramter;

/**
 * Body of community.php/addweibocomment.
 */
public class AddWeiboCommentParameter {

    private String wbid;
    private String content;

    public void setWbid(String wbid) {
        this.wbid = wbid;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
