/*
 * Maps one table row through xUtils annotations. Each column is a String field read and written by
 * plain accessors, and the table has its own generated primary key.
 */
package com.dradetra.app.Bean;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * Local cache (xUtils DB) of a chat user's name and avatar, keyed by userId.
 */
@Table(name = "RongCloudUser")
public class RongCloudUserBean {

    @Column(name = "id", isId = true, autoGen = true)
    private int id;

    @Column(name = "userId")
    private String userId;

    @Column(name = "userName")
    private String userName;

    @Column(name = "userProfile")
    private String userProfile;

    /**
     * The no-argument constructor lets the xUtils database build instances when it reads rows
     * back.
     */
    public RongCloudUserBean() {
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserProfile() {
        return userProfile;
    }

    public void setUserProfile(String userProfile) {
        this.userProfile = userProfile;
    }
}
