/*
 * IntentService form of the same registration flow as GcmBackWorker: it may drop the current FCM
 * token, then requests a token when successregister is unset and passes it to
 * RegisterServiceRegCheck on a new thread. Unlike the worker, it clears successregister itself and
 * calls deleteToken instead of deleting the instance id.
 */
package com.synera.cards.client.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;

public class GcmRegisterService extends IntentService {
    GcmRegisterService service;
    public GcmRegisterService() {
        super("gcmregisterservice");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        service = this;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("mymy gcm service ", "start");
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        // Defaults to true when the key is missing.
        Boolean resetRegis = settings.getBoolean("shouldRenewFcm", true);
        if (resetRegis) {
            Log.d("mymy gcm service ", "renew");
            Log.d("mymy gcm service ", "deleteintance");
            // deleteToken returns a Task that is not awaited, so the deletion runs asynchronously
            // while this method continues.
            FirebaseMessaging.getInstance().deleteToken();
            // commit writes synchronously, so the read below sees false after a renewal and a
            // token is always requested then.
            settings.edit().putBoolean("successregister", false).commit();
            Log.d("mymy gcm service ", "deleteintance end");
        }
        Log.d("mymy gcm service ", "start check regist");
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        boolean regis = settings.getBoolean("successregister", false);
        if (!regis) {
            Log.d("mymy gcm service ", "start check regist success");
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener < String > () {
                @Override
                public void onSuccess(String regId) {
                    Log.d("mymy gcm service", "success");
                    // Success listeners run on the main thread by default, so the registration
                    // check is moved to its own thread.
                    new Thread(new RegisterServiceRegCheck(GcmRegisterService.this, regId)).start();
                }
            }).addOnFailureListener(new GcmRegisterServiceFailureListener());
        }

        // Stops the service once the request is started; the token result arrives later through
        // the listeners.
        stopSelf();
    }



}
