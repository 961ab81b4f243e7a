/* Stand-in for Firebase Cloud Messaging (not served here; needs Google's servers): a push message. */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** A push message: a data map and an optional notification. */
public class RemoteMessage {

    /** The part of a push message that is shown to the user. */
    public static class Notification {

        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }

    private final Map<String, String> data;
    private final Notification notification;

    /**
     * A message with the given data (null for none) and notification body
     * (null for no notification).
     */
    public RemoteMessage(Map<String, String> data, String notificationBody) {
        this.data = data == null
                ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(data));
        this.notification = notificationBody == null ? null : new Notification(notificationBody);
    }

    /** The data map; empty when there is none. */
    public Map<String, String> getData() {
        return data;
    }

    /** The notification, or null. */
    public Notification getNotification() {
        return notification;
    }
}
