/*
 * Stand-in for Firebase (not available here): FirebaseApp, the default app and its components.
 * Written from the app's callers; it keeps its state locally and talks to no server.
 */
package com.google.firebase;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;
import java.util.Map;

public class FirebaseApp {
    private static FirebaseApp defaultApp;

    private final Context applicationContext;
    private final Map<Class<?>, Object> components = new HashMap<>();

    private FirebaseApp(Context context) {
        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        components.put(FirebaseCrashlytics.class, FirebaseCrashlytics.getInstance());
    }

    /** Creates the default app once; later calls return the same app. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (defaultApp == null) {
            defaultApp = new FirebaseApp(context);
        }
        return defaultApp;
    }

    /** The default app; initializeApp must have run. */
    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
        }
        return defaultApp;
    }

    /** The registered component of that type, or null. */
    public <T> T get(Class<T> type) {
        return type.cast(components.get(type));
    }

    Context getApplicationContext() {
        return applicationContext;
    }
}
