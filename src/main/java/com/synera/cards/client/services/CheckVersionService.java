/*
 * Runs one version check per request on the IntentService worker thread when a network is
 * available. It records the result in default shared preferences as two flags, online and upgrade.
 * When the result calls for an upgrade, it also opens WelcomeActivity and broadcasts a logout.
 */
package com.synera.cards.client.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.synera.cards.client.R;
import com.synera.cards.client.WelcomeActivity;

import app.config.ApiConfig;
import app.util.CardApi;
import app.util.ContextUtils;

public class CheckVersionService extends IntentService {

    public CheckVersionService() {
        super("LoadFeedService");
    }
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
    @Override
    protected void onHandleIntent(Intent intent) {

        // A network type of -1 skips the whole check and leaves both preference flags as they
        // were.
        final int networkType = ContextUtils.getNetworkType(this);
        if (networkType !=-1) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            final String token = preferences.getString("token",null);
            final CardApi api = new CardApi(this, ApiConfig.CARD_API);
            // Bit 0x10 clear sets online to true, while a set bit leaves online untouched; bit
            // 0x01 decides upgrade. For example, 0x11 keeps online as it is and takes the upgrade
            // path, while 0 sets online true and upgrade false.
            Integer res = api.checkVersion();
            if((res & 0x10)==0){
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                editor.putBoolean("online",true);
                editor.commit();
            }
            if ( (res & 1 ) == 0  ) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                editor.putBoolean("upgrade",false);
                editor.commit();
            }else {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                editor.putBoolean("upgrade",true);
                editor.commit();
                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
                Intent welcomeIntent = new Intent(this,WelcomeActivity.class);
                welcomeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                welcomeIntent.putExtra("dialog","ddd");
                startActivity(welcomeIntent);
                // Carries the account authority as a category, so only receivers whose filter
                // lists that category get it.
                Intent logoutIntent = new Intent();
                logoutIntent.setAction("com.synera.cards.client.logout");
                logoutIntent.addCategory(getString(R.string.account_authority));
                sendBroadcast(logoutIntent);
            }
        }
    }
}
