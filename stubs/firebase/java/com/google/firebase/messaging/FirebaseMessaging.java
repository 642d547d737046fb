/*
 * Stand-in for Firebase Cloud Messaging (not available here): the registration token is made on
 * the device and kept until it is deleted. Messages reach the app the way FCM delivers them, by a
 * run or test calling FirebaseMessagingService.onMessageReceived.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private boolean autoInitEnabled;
    private String token;

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void setAutoInitEnabled(boolean enable) {
        autoInitEnabled = enable;
    }

    /** The current registration token, made here the first time it is asked for. */
    public Task<String> getToken() {
        return Tasks.forResult(currentToken());
    }

    /** Drops the current token; the next getToken makes a new one. */
    public Task<Void> deleteToken() {
        clearToken();
        return Tasks.forResult(null);
    }

    private synchronized String currentToken() {
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
        }
        return token;
    }

    private synchronized void clearToken() {
        token = null;
    }
}
