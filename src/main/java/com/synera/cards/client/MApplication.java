/*
 * Sets the static ApiConfig endpoints from stored overrides at process start, then initialises
 * Facebook, Firebase, analytics, Crashlytics, messaging and WorkManager. The URL steps depend on
 * order: clientJsonUrl and baseUrl are both derived before appUrl reuses the new baseUrl. The
 * login, register and forgot-password URLs all start from the "baseloginurl" preference of the
 * "debugconfig" store. The static analytics field is the shared handle for the rest of the app.
 */
package com.synera.cards.client;

import android.content.Context;

import androidx.multidex.MultiDexApplication;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import app.config.ApiConfig;
import app.util.ContextUtils;

import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

public class MApplication extends MultiDexApplication {
    /**
     * Null until onCreate has run.
     */
    public static FirebaseAnalytics analytics;

    @Override
    public final void onCreate() {
        ApiConfig.clientJsonUrl = ContextUtils.getBaseUrl(this, ApiConfig.baseUrl) + "clientjson";
        ApiConfig.baseUrl = ContextUtils.getBaseUrl(this, ApiConfig.baseUrl);
        // Drops the last character, so a baseUrl ending in '/' yields the same address without it;
        // baseUrl must not be empty here.
        ApiConfig.baseUrlTrimmed = ApiConfig.baseUrl.substring(0, ApiConfig.baseUrl.length() - 1);
        ApiConfig.appUrl = ContextUtils.getBaseUrl(this, ApiConfig.baseUrl) + "app";
        ApiConfig.clientBaseUrl = getSharedPreferences("debugconfig", Context.MODE_PRIVATE).getString("clientbaseurl", ApiConfig.clientBaseUrl);
        ApiConfig.baseLoginUrl = getSharedPreferences("debugconfig", Context.MODE_PRIVATE).getString("baseloginurl", ApiConfig.baseLoginUrl);
        ApiConfig.registerUrl = getSharedPreferences("debugconfig", Context.MODE_PRIVATE).getString("baseloginurl", ApiConfig.baseLoginUrl) + "register";
        ApiConfig.forgotPasswordUrl = getSharedPreferences("debugconfig", Context.MODE_PRIVATE).getString("baseloginurl", ApiConfig.baseLoginUrl) + "forgotpassword";
        // Runs only after the base and login URLs above are set.
        ApiConfig.followBases();
        // Prefers the "mapsearchurl" preference, then the "baseurl" preference, then the compiled
        // default.
        ApiConfig.mapSearchUrl = getSharedPreferences("debugconfig", Context.MODE_PRIVATE).getString("mapsearchurl", getSharedPreferences("debugconfig", Context.MODE_PRIVATE).getString("baseurl", ApiConfig.mapSearchUrl));
        FacebookSdk.sdkInitialize(getApplicationContext());
        FirebaseApp.initializeApp(getApplicationContext());
        // The Facebook and Firebase SDKs are set up before the superclass onCreate runs.
        super.onCreate();
        analytics = FirebaseAnalytics.getInstance(this);
        analytics.setAnalyticsCollectionEnabled(true);
        FirebaseCrashlytics crashlytics = FirebaseApp.getInstance().get(FirebaseCrashlytics.class);
        if (crashlytics != null) {
            crashlytics.setCrashlyticsCollectionEnabled(true);
        } else {
            // A missing Crashlytics component aborts application start-up with this exception.
            throw new NullPointerException("FirebaseCrashlytics component is not present.");
        }
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        try {
            Configuration config = new Configuration.Builder().setMinimumLoggingLevel(android.util.Log.INFO).build();
            // WorkManager.initialize throws IllegalStateException if WorkManager is already
            // initialised; the catch keeps start-up going in that case.
            WorkManager.initialize(getApplicationContext(), config);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
