/*
 * Registered with RongIM as a conversation behaviour listener, it builds a MemberDetailActivity_
 * intent from the tapped user's id and name.
 */
package com.dradetra.app.Listener;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dradetra.app.Activity.MemberDetailActivity_;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.UserInfo;

/**
 * Chat screen behaviour: a tap on a portrait opens that member's detail page.
 */
public class LesConversationBehaviorListener implements RongIM.ConversationBehaviorListener {

    @Override
    public boolean onUserPortraitClick(Context context, UserInfo userInfo) {
        // With no user info, false reports the tap as not handled.
        if (userInfo == null) {
            return false;
        }
        Intent intent = new Intent(context, MemberDetailActivity_.class);
        intent.putExtra("UserId", userInfo.getUserId());
        intent.putExtra("UserName", userInfo.getName());
        // A Context that is not an Activity, such as the application, can only start an activity
        // in a new task, so the flag is added then.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        // true reports the tap as handled.
        return true;
    }
}
