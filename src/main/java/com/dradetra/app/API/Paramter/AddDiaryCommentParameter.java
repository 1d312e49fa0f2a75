/*
 * Carries a diary id and comment text; it has setters only, so nothing in this class reads the
 * fields back.
 */
package com.dradetra.app.API.Paramter;

/**
 * Body of community.php/adddiarycomment.
 */
public class AddDiaryCommentParameter {

    private String diaryid;
    private String content;

    public void setDiaryid(String diaryid) {
        this.diaryid = diaryid;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
