/*
 * Carries a new diary's title and text through setters only; nothing here reads the fields back.
 */
package com.dradetra.app.API.Paramter;

/**
 * Body of community.php/adddiary.
 */
public class AddDiaryParameter {

    private String title;
    private String content;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
