/*
 * IntentService that runs in the foreground while it makes sure the device's Firebase push token
 * is registered with the push API. onCreate posts the foreground notification and sets the static
 * running flag. onHandleIntent first deletes the Firebase instance ID when the shouldRenewFcm
 * preference asks for it. Then, if the successregister preference is false, it requests a token
 * and hands it to ForegroundRegCheck on a new thread, which writes the success flag that later
 * runs check. onDestroy removes the notification and clears the flag.
 */
package com.synera.cards.client.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.synera.cards.client.R;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;

import java.io.IOException;

import app.util.ContextUtils;

public class GcmRegisterServiceForground extends IntentService {
    /**
     * Static, so it is shared by every instance in the process and read through getRunning. It is
     * set in onCreate and cleared in onDestroy or right after a token request is queued.
     */
    private static Boolean running = false;
    /**
     * Self reference that ForegroundRegCheck uses as its Context; assigned at the end of onCreate.
     */
    GcmRegisterServiceForground instance;

    public GcmRegisterServiceForground() {
        super("gcmregisterservice");
    }

    public static Boolean getRunning() {
        return running;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder;
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

        NotificationChannel notificationChannel = new NotificationChannel("my_channel_01", "Cards Notification", NotificationManager.IMPORTANCE_DEFAULT);
        // Configure the notification channel.
        notificationChannel.setDescription("Cards Notification");
        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(Color.RED);
        notificationChannel.enableVibration(true);
        notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
        notificationManager.createNotificationChannel(notificationChannel);
        mBuilder = new NotificationCompat.Builder(this, "my_channel_01").setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        mBuilder.setSmallIcon(R.drawable.ic_launcher_white);
        mBuilder.setTicker("").setWhen(0).setAutoCancel(true)
                .setContentTitle("")
                .setStyle(new NotificationCompat.BigTextStyle().bigText("Register push token"))
                .setColor(getResources().getColor(R.color.accent))
                .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400}).setLights(Color.RED, 1000, 500)
                .setContentText("Register push token");
        mBuilder.setContentTitle("");
        Notification notification = mBuilder.build();
        // Promoting the service in onCreate, before any intent is handled, keeps it in the
        // foreground for the whole registration run, always under notification id 1.
        startForeground(1, notification);
        running = true;
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        running = false;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("mymy gcm service ", "start");
        // The default is true, so when the preference has never been written the instance ID is
        // deleted before a token is requested.
        Boolean shouldResetRegister = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("shouldRenewFcm", true);
        if (shouldResetRegister) {
            Log.d("mymy gcm service ", "renew");
            try {
                Log.d("mymy gcm service ", "deleteintance");
                // deleteInstanceId blocks on network work, which is acceptable here because
                // onHandleIntent runs on the IntentService worker thread. On IOException neither
                // preference changes, so the next run tries the renewal again.
                FirebaseInstanceId.getInstance(FirebaseApp.getInstance()).deleteInstanceId();
                // Clearing successregister forces the token fetch below, since the deleted
                // instance's token no longer counts as registered.
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("successregister", false).apply();
                ContextUtils.setShouldRenewFcm(this, false);
                Log.d("mymy gcm service ", "deleteintance end");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Boolean successRegister = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("successregister", false);
        Log.d("mymy gcm service ", "start check regist");
        if (!successRegister) {
            Log.d("mymy gcm service ", "start check regist success");
            // getToken is asynchronous: the listeners run later on the main thread, while this
            // method carries on and returns.
            FirebaseMessaging.getInstance().getToken()
                    .addOnSuccessListener(new OnSuccessListener() {
                        @Override
                        public void onSuccess(Object o) {
                            String token = (String) o;
                            Log.d("mymy gcm service", "success");
                            new Thread(new ForegroundRegCheck(GcmRegisterServiceForground.this, token)).start();
                        }
                    })
                    .addOnFailureListener(new GcmRegisterFailureListener());
            // The flag is cleared and stopSelf is called as soon as the request is queued, not
            // when the token arrives, so running can read false while the registration thread is
            // still working.
            running = false;
            stopSelf();
        }

    }
}
