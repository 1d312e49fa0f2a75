/*
 * Stand-in for the chat service's user record, written for this project.
 * Here it is what the app's UserInfoProvider hands to the chat stand-in for a user id: the name
 * and portrait its conversation screens show.
 */
package io.rong.imlib.model;

import android.net.Uri;

public class UserInfo {
    private final String userId;
    private final String name;
    private final Uri portraitUri;

    public UserInfo(String userId, String name, Uri portraitUri) {
        this.userId = userId;
        this.name = name;
        this.portraitUri = portraitUri;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    /** may be null */
    public Uri getPortraitUri() {
        return portraitUri;
    }

    @Override
    public String toString() {
        return "UserInfo{" + userId + ", " + name + ", " + portraitUri + "}";
    }
}
