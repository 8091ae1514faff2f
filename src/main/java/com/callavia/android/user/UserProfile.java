package com.callavia.android.user;

import android.preference.PreferenceManager;

import com.callavia.android.CallaviaApplication;

/**
 * The signed-in user, kept in the app's preferences. Signing in itself is done elsewhere.
 */
public class UserProfile {

    public static String getAuthToken() {
        return PreferenceManager.getDefaultSharedPreferences(CallaviaApplication.getContext())
                .getString("auth_token", null);
    }

    public static boolean isLoggedIn() {
        return getAuthToken() != null;
    }
}
