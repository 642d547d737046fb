/*
 * Background WorkManager job that can reset the Firebase registration and then, if no successful
 * registration is recorded, fetches an FCM token and hands it to BackWorkerRegCheck on a new
 * thread. The reset step depends on the shouldRenewFcm preference and the token request on
 * successregister, both in the default shared preferences. doWork reports success as soon as the
 * token request is started, without waiting for its result.
 */
package com.synera.cards.client.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;

import app.util.ContextUtils;

public class GcmBackWorker extends Worker {
    Context context;
    public GcmBackWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    @NonNull
    @Override
    public Result doWork() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        // A missing key counts as true, so renewal runs unless shouldRenewFcm has been stored as
        // false.
        Boolean resetRegis = settings.getBoolean("shouldRenewFcm", true);
        if (resetRegis) {
            Log.d("mymy gcm service ", "renew");
            try {
                Log.d("mymy gcm service ", "deleteintance");
                // deleteInstanceId blocks and throws IOException; doWork runs off the main thread,
                // so blocking is allowed here. On failure setFcmRegistered is skipped and the
                // stored flag stays as it was.
                FirebaseInstanceId.getInstance(FirebaseApp.getInstance()).deleteInstanceId();
                ContextUtils.setFcmRegistered(context, false);
                Log.d("mymy gcm service ", "deleteintance end");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        Log.d("mymy gcm service ", "start check regist");
        settings = PreferenceManager.getDefaultSharedPreferences(context);
        boolean regis = settings.getBoolean("successregister", false);
        if (!regis) {
            Log.d("mymy gcm service ", "start check regist success");
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener < String > () {
                @Override
                public void onSuccess(String regId) {
                    Log.d("mymy gcm service", "success");
                    // Success listeners added without an executor run on the main thread, so the
                    // registration check gets a thread of its own.
                    new Thread(new BackWorkerRegCheck(GcmBackWorker.this, regId)).start();
                }
            }).addOnFailureListener(new GcmBackWorkerFailureListener());
        }
        return Result.success();
    }

}
