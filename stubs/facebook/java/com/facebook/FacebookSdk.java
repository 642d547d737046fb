/*
 * Stand-in for the Facebook SDK (not available here): a sign-in service that signs in only an
 * identity a run or test hands to LoginManager.setPendingIdentity; without one the sign-in is
 * cancelled. It makes no network calls.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }
}
