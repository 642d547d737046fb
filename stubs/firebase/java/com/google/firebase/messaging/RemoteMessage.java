/*
 * Stand-in for Firebase Cloud Messaging (not available here): a received message, its data
 * payload and its optional notification part. A run or test builds one and hands it to
 * FirebaseMessagingService.onMessageReceived, as FCM would.
 */
package com.google.firebase.messaging;

import android.net.Uri;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(Map<String, String> data, Notification notification) {
        this.data = data == null ? new HashMap<>() : new HashMap<>(data);
        this.notification = notification;
    }

    public Map<String, String> getData() {
        return Collections.unmodifiableMap(data);
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;
        private final Uri link;

        public Notification(String title, String body, Uri link) {
            this.title = title;
            this.body = body;
            this.link = link;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }

        public Uri getLink() {
            return link;
        }
    }
}
