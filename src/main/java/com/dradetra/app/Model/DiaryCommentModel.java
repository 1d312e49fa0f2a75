/*
 * Read-only holder for one comment's text and its author's id, name, avatar, age, province and
 * city. There are no setters, so only reflective filling sets these fields; keep their names.
 */
package com.dradetra.app.Model;

/**
 * One comment of community.php/diarycomments.
 */
public class DiaryCommentModel {

    private String userid;
    private String username;
    private String avatar;
    private int lovesort;
    private String content;
    /**
     * age is a primitive int, so an unset value reads as 0 rather than null.
     */
    private int age;
    private String province;
    private String city;

    public String getUserid() {
        return userid;
    }

    public String getUsername() {
        return username;
    }

    public String getAvatar() {
        return avatar;
    }

    public int getLovesort() {
        return lovesort;
    }

    public String getContent() {
        return content;
    }

    public int getAge() {
        return age;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }
}
