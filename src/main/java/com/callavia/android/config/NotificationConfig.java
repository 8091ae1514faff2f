/*
 * Holds, as one enum instance, the push topics the app offers and the ones it has recorded as
 * subscribed. The offered list is parsed from a raw JSON resource with Gson on the first request
 * and then cached. Both methods are synchronized on the instance, so the lazy load and the
 * duplicate check can't interleave between threads. The resource is read through the application
 * context, so calls must come after CallaviaApplication.onCreate.
 */
package com.callavia.android.config;

import com.callavia.android.CallaviaApplication;
import com.callavia.android.R;
import com.callavia.android.config.model.NotificationTopic;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public enum NotificationConfig {
    INSTANCE;

    private List<NotificationTopic> notificationTopics;
    private final List<NotificationTopic> subscribedTopics = new ArrayList<>();

    /**
     * The topics that the app offers, read once from res/raw/notification_topics.json.
     */
    public synchronized List<NotificationTopic> getNotificationTopics() {
        // A null field means the resource hasn't been read yet, so the load happens once and later
        // calls return the same list object.
        if (notificationTopics == null) {
            InputStreamReader reader = new InputStreamReader(CallaviaApplication.getContext().getResources()
                    .openRawResource(R.raw.notification_topics), StandardCharsets.UTF_8);
            notificationTopics = new Gson().fromJson(reader, new TypeToken<List<NotificationTopic>>() {
            }.getType());
        }
        return notificationTopics;
    }

    /**
     * Records the topic as subscribed, once per id.
     */
    public synchronized void addSubscribedTopic(NotificationTopic topic) {
        for (NotificationTopic subscribedTopic : subscribedTopics) {
            // Duplicates are judged by id alone, so the first object recorded for an id is the one
            // kept.
            if (subscribedTopic.getId().equals(topic.getId())) {
                return;
            }
        }
        subscribedTopics.add(topic);
    }
}
