package com.callavia.android.config.model;

/**
 * A push topic, as read by Gson from the config and from the server's "topics" array.
 */
public class NotificationTopic {

    private String id;

    public String getId() {
        return id;
    }
}
