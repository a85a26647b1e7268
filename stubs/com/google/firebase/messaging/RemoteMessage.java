// A plain local stand-in for Firebase's push message (title, body and data map), used by this project's
// tests and start; not the real SDK.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Notification notification;
    private final Map<String, String> data;

    public RemoteMessage(String title, String body, Map<String, String> data) {
        this.notification = (title == null && body == null) ? null : new Notification(title, body);
        this.data = data == null ? new HashMap<>() : new HashMap<>(data);
    }

    /** Null when the message has neither a title nor a body. */
    public Notification getNotification() {
        return notification;
    }

    /** Never null. */
    public Map<String, String> getData() {
        return data;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
