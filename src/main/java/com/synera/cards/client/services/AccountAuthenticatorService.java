/*
 * Connects the app to the platform account system. The service hands the account manager the
 * binder of one shared authenticator, which permits a single account of the app's type and opens
 * LoginActivity to add it. When asked whether removal is allowed and the base answer is yes, the
 * authenticator first tears down local state. It wipes the provider tables and offline map files,
 * logs out against the API, clears the badge and notifications, broadcasts a logout and arranges
 * for push registration renewal. The other callbacks only log and return null.
 */
package com.synera.cards.client.services;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.synera.cards.client.LoginActivity;
import com.synera.cards.client.R;
import com.synera.cards.client.providers.CardProvider;

import java.io.File;

import me.leolin.shortcutbadger.ShortcutBadger;
import app.config.ApiConfig;
import app.util.CardApi;
import app.util.ContextUtils;

public class AccountAuthenticatorService extends Service {
    /**
     * Created on the first matching bind and kept for the life of the process, so every later bind
     * gets the same binder. It is built with the application context so it does not hold on to the
     * service instance.
     */
    private static AuthenticatorImpl authenticator = null;
    /**
     * Bound to the looper of the thread that loads this class; addAccount posts its toast through
     * it instead of showing it on the calling thread.
     */
    private final static Handler mainHandler = new Handler();
    public AccountAuthenticatorService() {

        Log.d("mmaccount", "service create class");
    }

    /**
     * Only binds with the authenticator action receive the binder; binds with any other action get
     * null.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d("mmaccount", "service bind");
        IBinder ret = null;
        if (intent.getAction().equals(android.accounts.AccountManager.ACTION_AUTHENTICATOR_INTENT)){
            Log.d("mmaccount","service getauth");
            if (authenticator == null){
                authenticator = new AuthenticatorImpl(getApplicationContext());
            }
            ret = authenticator.getIBinder();
        }
        return ret;

    }
    private static final class AuthenticatorImpl extends AbstractAccountAuthenticator {
        private final Context context;
        public AuthenticatorImpl(Context context) {
            super(context);
            Log.d("mmaccount","startImpl");
            this.context = context;
        }

        /**
         * Allows one account of the app's type: if any already exists, it shows an error toast and
         * returns null, so nothing is added. Otherwise it returns a bundle whose KEY_INTENT starts
         * LoginActivity. The response is attached so that activity can report the outcome back to
         * the account manager.
         */
        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
            Log.d("mmaccount","add");
            AccountManager accountManager = AccountManager.get(context);
            Account[] array = accountManager.getAccountsByType(context.getString(R.string.account_type));
            if (array.length > 0){
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, context.getString(R.string.MSG_ADD_OTHER_ACCOUNT_ERROR), Toast.LENGTH_SHORT).show();
                    }
                });
                return null;
            }
            final Bundle result = new Bundle();
            final Intent intent = new Intent(context, LoginActivity.class);
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,
                    response);
            result.putParcelable(AccountManager.KEY_INTENT, intent);
            return result;

        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
            Log.i("mmaccount", "confirmCredentials");
            return null;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            Log.i("mmaccount", "editProperties");
            return null;
        }

        /**
         * The base class answers with KEY_BOOLEAN_RESULT true, so cleanup runs with that default
         * answer. It is skipped when the bundle is null, lacks the boolean, carries an intent for
         * the user to act on, or says false. The bundle is returned unchanged, so removal proceeds
         * exactly as the base class decided.
         */
        @Override
        public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response, Account account) throws NetworkErrorException {
            Bundle result = super.getAccountRemovalAllowed(response, account);
            Log.d("mmaccount","remove");
            if (result != null){
                if (result.containsKey(AccountManager.KEY_BOOLEAN_RESULT)
                        && !result.containsKey(AccountManager.KEY_INTENT)){
                    final boolean allowed = result
                            .getBoolean(AccountManager.KEY_BOOLEAN_RESULT);
                    Log.d("mmaccount","remove0"+allowed);
                    if (allowed){
                        Log.d("mmaccount","remove1");
                        // Each delete passes a null selection, so CardProvider.delete empties the
                        // whole table behind each Uri.
                        ContentResolver contentResolver = context.getContentResolver();
                        contentResolver.delete(CardProvider.CARDS_URI,null,null);
                        contentResolver.delete(CardProvider.IMAGE_TMP_URI,null,null);
                        contentResolver.delete(CardProvider.IMAGES_REAL_URI,null,null);
                        contentResolver.delete(CardProvider.NEWS_URI,null,null);
                        contentResolver.delete(CardProvider.CATEGORIES_URI,null,null);
                        contentResolver.delete(CardProvider.CARDS_ONLINE_URI,null,null);
                        contentResolver.delete(CardProvider.IMAGE_TMP_URI,null,null);
                        contentResolver.delete(CardProvider.FEEDS_URI,null,null);
                        contentResolver.delete(CardProvider.MSGS_URI,null,null);
                        contentResolver.delete(CardProvider.FEEDS_URI,null,null);
                        contentResolver.delete(CardProvider.COMMENT_FEEDS_URI,null,null);
                        contentResolver.delete(CardProvider.COUPON_FEEDS_URI,null,null);
                        // Only direct children of offlineMap are deleted; a subdirectory that
                        // still holds files remains, because File.delete cannot remove a non-empty
                        // directory.
                        File offlineMapPath = context.getExternalFilesDir("offlineMap");
                        if (offlineMapPath.exists() && offlineMapPath.isDirectory()) {
                            File[] filesToDelete = offlineMapPath.listFiles();
                            for (File file : filesToDelete) {
                                file.delete();
                            }
                        }
                        //logout
                        final CardApi api = new CardApi(context, ApiConfig.CARD_API);
                        Log.d("mmaccount","remove2");
                        // A network call made on the calling thread. The stored token is cleared
                        // only when logout reports success, so a failed logout keeps it.
                        final boolean logOutResult = api.logout();
                        //clear user preferences
                        if (logOutResult)ContextUtils.setToken(context, null);
                        ContextUtils.logOutAndRestart();
                        //reset badge
                        ShortcutBadger.applyCount(context,0);
                        // cancelAll removes every notification this app has posted.
                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
                        notificationManager.cancelAll();
                        //broadcast
                        Intent intent = new Intent();
                        // The logout action goes out twice: once through ContextUtils.sendAction,
                        // and once as this broadcast carrying the account authority as a category,
                        // so receivers filtering on that category also get it.
                        intent.setAction("com.synera.cards.client.LOGOUT");
                        ContextUtils.sendAction(context,"com.synera.cards.client.LOGOUT");
                        intent.addCategory(context.getString(R.string.account_authority));
                        context.sendBroadcast(intent);
                        //renew GCM
                        ContextUtils.setShouldRenewFcm(context,true);
                        // Registration work starts only if that service is not already running.
                        // From API 31 on, a one-time WorkManager request tagged BACKUP_WORKER_TAG
                        // runs GcmBackWorker, since that release restricts starting foreground
                        // services from the background. Earlier versions start the service
                        // directly in the foreground.
                        if (!GcmRegisterServiceForground.getRunning()) {
                            Intent intentBackup= new Intent(context, GcmRegisterServiceForground.class);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                OneTimeWorkRequest wakeWorkRequest = new OneTimeWorkRequest.Builder(GcmBackWorker.class).addTag("BACKUP_WORKER_TAG").build();
                                WorkManager
                                        .getInstance(context)
                                        .enqueue(wakeWorkRequest);
                            } else {
                                context.startForegroundService(intentBackup);
                            }
                        }

                    }
                }

            }
            return result;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
            Log.i("mmaccount", "getAuthToken");
            return null;
        }
        @Override
        public String getAuthTokenLabel(String authTokenType) {
            Log.i("mmaccount", "getAuthTokenLabel");
            return null;
        }
        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
            Log.i("mmaccount", "hasFeatures: " + features);
            return null;
        }
        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
            Log.i("mmaccount", "updateCredentials");
            return null;
        }

    }
}
