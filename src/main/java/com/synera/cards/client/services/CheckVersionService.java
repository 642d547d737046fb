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

        final int networkType = ContextUtils.getNetworkType(this);
        if (networkType !=-1) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            final String token = preferences.getString("token",null);
            final CardApi api = new CardApi(this, ApiConfig.CARD_API);
            Integer res = api.checkVersion();
            if((res & 0x10)==0){
                SharedPreferences.Editor editor1 = PreferenceManager.getDefaultSharedPreferences(this).edit();
                editor1.putBoolean("online",true);
                editor1.commit();
            }
            if ( (res & 1 ) == 0  ) {
                SharedPreferences.Editor editor1 = PreferenceManager.getDefaultSharedPreferences(this).edit();
                editor1.putBoolean("upgrade",false);
                editor1.commit();
            }else {
                SharedPreferences.Editor editor1 = PreferenceManager.getDefaultSharedPreferences(this).edit();
                editor1.putBoolean("upgrade",true);
                editor1.commit();
                Intent intent1 = new Intent(this,WelcomeActivity.class);
                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent1.putExtra("dialog","ddd");
                startActivity(intent1);
                Intent intent2 = new Intent();
                intent2.setAction("com.synera.cards.client.logout");
                intent2.addCategory(getString(R.string.account_authority));
                sendBroadcast(intent2);
            }
        }
    }
}
