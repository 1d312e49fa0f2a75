/*
 * Stand-in for the push service's device registration, written for this project.
 * No push service can be reached here, so the registration id is a random UUID made the first
 * time it is asked for and kept in the app's SharedPreferences "umeng": the same id for the
 * life of the install, a new one after the app's data is cleared.
 */
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class UmengRegistrar {
    private static final String PREFS = "umeng";
    private static final String KEY_REGISTRATION_ID = "registration_id";

    private UmengRegistrar() {
    }

    public static synchronized String getRegistrationId(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_REGISTRATION_ID, null);
        if (id == null || id.length() == 0) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_REGISTRATION_ID, id).commit();
        }
        return id;
    }
}
