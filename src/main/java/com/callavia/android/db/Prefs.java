package com.callavia.android.db;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.callavia.android.CallaviaApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's preferences.
 */
public class Prefs {

    private static SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(CallaviaApplication.getContext());
    }

    public static String getFirebaseToken() {
        return getPrefs().getString("firebase_token", null);
    }

    /**
     * The saved for-you section ids in their saved order, stored as one comma list.
     */
    public static List<String> getForYouSections() {
        String sections = getPrefs().getString("for_you_sections", "");
        return sections.isEmpty() ? new ArrayList<>() : Arrays.asList(sections.split(","));
    }

    /**
     * When the topic was first seen missing from the config, or 0 when no removal is pending.
     */
    public static long getUnsubscribeTopicTime(String topicId) {
        return getPrefs().getLong("unsubscribe_topic_" + topicId, 0L);
    }

    public static void saveUnsubscribeTopicTime(String topicId, long time) {
        getPrefs().edit().putLong("unsubscribe_topic_" + topicId, time).apply();
    }
}
