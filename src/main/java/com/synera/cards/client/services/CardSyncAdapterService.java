package com.synera.cards.client.services;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import app.util.QrCodeGenerator;

import com.synera.cards.client.CardHomeActivity;
import com.synera.cards.client.PhotoCardEdit;
import com.synera.cards.client.models.ResultResponse;
import com.synera.cards.client.providers.CardProvider;

import me.leolin.shortcutbadger.ShortcutBadger;
import app.config.ApiConfig;
import app.util.CardApi;
import app.util.CardSyncer;
import app.util.ContextUtils;

public class CardSyncAdapterService extends Service {
    private static final class SyncAdapterImpl extends AbstractThreadedSyncAdapter {
        Context  context;

        public SyncAdapterImpl(Context context) {
            super(context, true);
            this.context = context;
        }
        @Override
        public void onPerformSync(Account account, Bundle extras, String  authority, ContentProviderClient provider, SyncResult syncResult) {
            Log.d("onPerformSync:Yo yo:", authority);
            if(!isSyncing && ContextUtils.getConsentComplete(context)){
                Log.d("onPerformSync:Yo yo2:", authority);
                isSyncing = true;
                performSync(this.context,account);
                isSyncing = false;
            }

        }
    }

    public static void updateUnreadBadge(Context context){
        ContentResolver contentResolver = context.getContentResolver();
        final Cursor cursor = contentResolver.query(CardProvider.CARDS_URI,new String[]{"unread_feeds"}, null,null,null);
        int unread = 0;
        if(null != cursor ) {
            while(cursor.moveToNext()) {
                unread+=cursor.getInt(0);
            }
        }
        ShortcutBadger.applyCount(context,unread);
    }
    public static String getSyncingCardId() {
        return syncingCardId;
    }

    private static String syncingCardId = null;
    public static Boolean isSyncing = false;
    private SyncAdapterImpl adapter;
    public static void performSync(Context context, Account account) {
        Log.d("mymy performsync","yoyo");
        final Intent intent = new Intent();
        final String token = CardApi.findToken(context);
        boolean synced = false;

        if((null != token && token.length()>5) && ContextUtils.getNetworkType(context)!=-1)
        {
            final CardApi api = new CardApi(context, ApiConfig.CARD_API);
            api.syncCardFlags();
            if(ContextUtils.isShopDebug(context)){
                ResultResponse resultResponse = api.getCardByCustomId(ContextUtils.getAppId(context));
                if( resultResponse.code == 200 ) {
                    String cardId = resultResponse.id;
                    api.getSessionToken();
                    api.getFeeds(0,1L,1L,cardId);
                    synced = true;
                }
            }else {
                //check card to sync
                ContentResolver contentResolver = context.getContentResolver();
                Cursor cursor = contentResolver.query(CardProvider.CARDS_URI, new String[]{"card_id"}, "card_type <> 0", null, null);
                while (null != cursor && cursor.moveToNext()) {
                    final String cardId = cursor.getString(cursor.getColumnIndex("card_id"));
                    final String currentPhotoEdit = PhotoCardEdit.getCurrentCardId();
                    final String currentCardHome = CardHomeActivity.getCurrentCardId();
                    if ((null == currentPhotoEdit || !currentPhotoEdit.contentEquals(cardId)) && (null == currentCardHome || !currentCardHome.contentEquals(cardId))) {
                        Log.d("mymy syncphotocard", cardId);
                        syncingCardId = cardId;
                        // sync photo card
                        CardSyncer syncer = new CardSyncer(context, ApiConfig.PHOTO_CARD_API, cardId);
                        syncer.sync();
                        syncingCardId = null;
                    }
                }
                //sync cards
                synced = api.syncCards();
            }
            if(synced){
                api.loadCategories();
                final String[] r = QrCodeGenerator.getStoredData(context);
                if(null== r || r.length <=0 || null == r[0]){
                    final Bundle result = api.getUid();
                    if (result.getBoolean("status")) {
                        final AccountManager am = AccountManager.get(context);
                        am.setUserData(account, "uid", result.getString("uid"));
                    }
                }
                ContextUtils.setLastSync(System.currentTimeMillis(),context);
            }
            updateUnreadBadge(context);
            intent.setAction("com.synera.cards.client.category.DATA_UPDATED");
            intent.setAction("com.synera.cards.client.DATA_UPDATED");
            context.sendBroadcast(intent);


        }
        else{
            intent.setAction("com.synera.cards.client.category.DATA_UPDATE_FAIL");
            context.sendBroadcast(intent);
        }

    }
    @Override
    public IBinder onBind(Intent intent) {
        IBinder ret = null;
        if(null == adapter)adapter = new SyncAdapterImpl(this);
        ret = adapter.getSyncAdapterBinder();
        return ret;
    }

}
