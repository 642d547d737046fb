/*
 * Entry screen that either resumes the stored device account or offers sign-in by email,
 * registration or Facebook. A successful sign-in becomes a device account holding the token and
 * uid as user data, after which sync is switched on and the user is routed. In shop-debug mode,
 * routing opens the web card screen when the saved card and its settings exist locally, and
 * fetches the online card first when they don't; otherwise it opens the card list. Background
 * tasks report back through the listener callbacks, keyed by the result bundle's "task" string,
 * and child screens report back by request code.
 */
package com.synera.cards.client;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentManager;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.synera.cards.client.models.ConsentViewmodel;
import com.synera.cards.client.models.OnlineCard;
import com.synera.cards.client.models.ResultResponse;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.services.CheckVersionService;
import com.synera.cards.client.services.GcmBackWorker;
import com.synera.cards.client.services.GcmRegisterServiceForground;
import com.synera.cards.client.view.AccountAuthenticatorActivity;

import app.task.BaseTask;
import app.task.OnlineCardTask;
import app.task.SyncCardsTask;
import app.ui.BackgroundTaskFragment;
import app.util.ContextUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Collections;

import me.leolin.shortcutbadger.ShortcutBadger;
import session.SessionHelper;

/**
 * Implements three listener interfaces, so background tasks, the upgrade dialog and the online
 * card fetch all call back into this same instance.
 */
public class WelcomeActivity extends AccountAuthenticatorActivity implements BaseTask.TaskListener, DialogInterface.OnClickListener, OnlineCardTask.OnlineDescriptionListener {

    /**
     * Spinner shown while a background task runs. onPreExecute replaces it and dismisProgress
     * closes it.
     */
    ProgressDialog progressDialog;
    /**
     * Sign-in result waiting to become a device account, holding "token", "uid" and "user". It is
     * either a task result bundle or is built from the URL returned by the profile screen.
     */
    private Bundle pendingBundle;
    /**
     * Facebook session values. The token and user id are set on login success, and they feed the
     * profile screen when the "loginfacebook" task fails.
     */
    String facebookToken = null;
    String facebookEmail = null;
    String facebookUserId = null;
    private CallbackManager callbackManager;
    /**
     * Finishes this screen on a "close_welcome" broadcast. It is registered in onResume and
     * unregistered in onPause or onDestroy.
     */
    BroadcastReceiver closeReceiver;
    private SessionHelper sessionHelper;
    private ConsentViewmodel consentViewModel;
    /**
     * Both fields are set to this in onCreate. context is assigned before super.onCreate, while
     * hostActivity is assigned only after the url/link forwarding check.
     */
    WelcomeActivity context;
    WelcomeActivity hostActivity;
    /**
     * Task host that ensureTaskFragment looks up or creates. It stays null if the FragmentManager
     * is already destroyed.
     */
    BackgroundTaskFragment taskFragment;
    String appId;

    private void registerAccount() {
        // Nothing to register until a sign-in result has been stored. pendingBundle stays null if
        // the profile URL could not be parsed.
        if (pendingBundle == null) {
            return;
        }
        String token = pendingBundle.getString("token");
        String strUid = pendingBundle.getString("uid");
        String authority = getString(R.string.account_type);
        String strUser = pendingBundle.getString("user");
        Account account = new Account(strUser, authority);
        AccountManager accountManager = AccountManager.get(this);
        // addAccountExplicitly returns false when an account with this name and type already
        // exists. In that case the user data, the authenticator result and background sync are all
        // skipped.
        boolean addAccountSuccess = accountManager.addAccountExplicitly(account, "", null);
        if (addAccountSuccess) {
            accountManager.setUserData(account, "token", token);
            accountManager.setUserData(account, "uid", strUid);
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, token);
            // Hands the account name, type and token back to the authenticator caller that
            // launched this activity.
            setAccountAuthenticatorResult(result);
        }
        if (addAccountSuccess) {
            startBackgroundSync();
        }
        // startService can throw, for example when the app may not start services from the
        // background. The failure is printed and registration carries on.
        try {
            Intent serviceIntent = new Intent(this, CheckVersionService.class);
            startService(serviceIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Outside shop-debug mode, the account is made syncable with automatic sync and a periodic
        // sync every 1000 seconds (about 17 minutes), since the interval is given in seconds. This
        // runs even when the account already existed.
        if (!ContextUtils.isShopDebug(this)) {
            ContentResolver.setIsSyncable(account, getString(R.string.account_authority), 1);
            ContentResolver.setSyncAutomatically(account, getString(R.string.account_authority), true);
            ContentResolver.addPeriodicSync(account, getString(R.string.account_authority), new Bundle(), 1000L);
        }

    }

    private boolean hasLocalCards() {
        // True only when the saved card id matches a row in the cards table and also a row in the
        // card settings table. With no saved id it returns false without querying.
        String cardId = ContextUtils.getCardId(context);
        if (cardId == null) return false;
        String[] projection = new String[]{"card_id"};
        String[] selectionArgs = new String[]{cardId};
        Cursor cursor = getContentResolver().query(CardProvider.CARDS_URI, projection, "card_id like ?", selectionArgs, null);
        boolean hasCard = cursor != null && (cursor.getCount() > 0);
        cursor.close();
        String[] projection2 = new String[]{"_id"};
        String[] selectionArgs2 = new String[]{cardId};
        // if card exists, we try to get settings
        Cursor cardSetting = getContentResolver().query(CardProvider.CARD_SETTINGS_URI, projection2, "_id like ?", selectionArgs2, null);
        // Both counts must be positive. For example, a card row without its settings row still
        // gives false.
        hasCard = hasCard && (cardSetting != null && (cardSetting.getCount() > 0));
        cardSetting.close();
        return hasCard;

    }

    private void startBackgroundSync() {
        // Called from every path that signs in or resumes an account. Nothing is started while the
        // service's running flag is set.
        boolean isServiceRunning = GcmRegisterServiceForground.getRunning();
        if (!isServiceRunning) {
            Intent service = new Intent(this, GcmRegisterServiceForground.class);
            // On Android 12 (API 31) and later, the work is queued as a tagged one-time
            // WorkManager request for GcmBackWorker. Earlier versions start the foreground service
            // directly, and only that path uses the intent built above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                OneTimeWorkRequest backupRequest = new OneTimeWorkRequest.Builder(GcmBackWorker.class)
                        .addTag("BACKUP_WORKER_TAG")
                        .build();
                WorkManager
                        .getInstance(context)
                        .enqueue(backupRequest);
            } else {
                startForegroundService(service);
            }
        }
    }

    public void checkExistingAccount() {
        AccountManager accountManager = AccountManager.get(context);
        String authority = getResources().getString(R.string.account_type);
        Account[] accounts = accountManager.getAccountsByType(authority);
        // Only the first account of this app's type is used. An account without a "token" user
        // datum leads to no action at all, which leaves the sign-in buttons on screen.
        if (accounts != null && accounts.length > 0) {
            Account account = accounts[0];

            if (account != null) {
                String token = accountManager.getUserData(account, "token");
                if (token != null) {
                    FirebaseInstanceId.getInstance(FirebaseApp.getInstance()).getToken();
                    // Shop-debug mode waits for consent. Once consent is given, sync is enabled
                    // and the user goes to the web card screen, fetching the online card first
                    // when it isn't stored locally. Without consent, the consent screen opens with
                    // request code 11201.
                    if (ContextUtils.isShopDebug(this)) {
                        if (ContextUtils.getConsentComplete(this)) {
                            ContentResolver.setSyncAutomatically(account, getString(R.string.account_authority), true);
                            startBackgroundSync();
                            if (hasLocalCards()) {
                                openWebCards();
                            } else {
                                // This activity is passed as the task's listener. Its onLoaded
                                // opens the web card screen, and its onLoadFailed shows the error
                                // message.
                                OnlineCardTask onlineCardTask = new OnlineCardTask(this, ContextUtils.getAppId(this), "normal");
                                onlineCardTask.execute(0);
                            }
                        } else {
                            Intent newIntent = new Intent(this, ConsentActivity.class);
                            startActivityForResult(newIntent, 11201);
                        }
                    } else {
                        ContentResolver.setSyncAutomatically(account, getString(R.string.account_authority), true);
                        startBackgroundSync();
                        SharedPreferences defaultSharedPref = PreferenceManager.getDefaultSharedPreferences(this);
                        // "newsync" defaults to true, so the card sync task runs unless the
                        // preference was stored as false. When it is false, the user goes straight
                        // to the card list with the token.
                        boolean newsync = defaultSharedPref.getBoolean("newsync", true);
                        if (newsync) {
                            final Bundle args = new Bundle();
                            args.putString("token", token);
                            SyncCardsTask fetchTask = new SyncCardsTask(context, context);
                            // The task is started through the retained fragment. If no fragment
                            // could be created, the task is never started.
                            if (taskFragment == null) {
                                ensureTaskFragment();
                            }
                            if (taskFragment != null) {
                                taskFragment.startTask(args, fetchTask);
                            }
                        } else {
                            Intent intent = new Intent(context, MycardsActivity.class);
                            intent.putExtra("token", token);
                            context.startActivity(intent);
                            finish();
                        }
                    }
                }
            }
        } else {
            // No account of this type exists. The launcher badge is reset to 0 and every default
            // preference is cleared, including the "newsync" and "upgrade" flags this class reads.
            ShortcutBadger.applyCount(context, 0);
            SharedPreferences defaultSharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = defaultSharedPref.edit();
            editor.clear();
            editor.commit();
            boolean hasCards = false;
            // Any stored card row triggers a full local wipe: all card-related tables are emptied,
            // the offline map files are deleted and any Facebook session is logged out.
            Cursor cursor = getContentResolver().query(CardProvider.CARDS_URI, new String[]{"card_id"}, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                hasCards = true;
            }
            if (cursor != null) {
                cursor.close();
            }
            if (hasCards) {
                SharedPreferences defaultSharedPref2 = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor2 = defaultSharedPref2.edit();
                editor2.clear();
                editor2.commit();
                ContentResolver cr = getContentResolver();
                cr.delete(CardProvider.CARDS_URI, null, null);
                cr.delete(CardProvider.MESSAGES_URI, null, null);
                cr.delete(CardProvider.REWARDS_URI, null, null);
                cr.delete(CardProvider.BRANCHES_URI, null, null);
                cr.delete(CardProvider.COUPONS_URI, null, null);
                cr.delete(CardProvider.CARD_SETTINGS_URI, null, null);
                cr.delete(CardProvider.MESSAGES_URI, null, null);
                cr.delete(CardProvider.FEEDS_URI, null, null);
                cr.delete(CardProvider.LEDGERS_URI, null, null);
                cr.delete(CardProvider.FEEDS_URI, null, null);
                cr.delete(CardProvider.POINTS_URI, null, null);
                cr.delete(CardProvider.ORDERS_URI, null, null);
                File mapPath = getExternalFilesDir("offlineMap");
                if (mapPath.exists() && mapPath.isDirectory()) {
                    // Only files directly inside the offline map directory are deleted; a
                    // non-empty subdirectory is left in place.
                    for (File f : mapPath.listFiles()) f.delete();
                }
                LoginManager.getInstance().logOut();
            }
        }
    }

    public void openMyCards(String token) {
        // Callers pass either a real token or a task's "msg" string. It is forwarded unchanged as
        // the "token" extra.
        Intent intent = new Intent(getApplicationContext(), MycardsActivity.class);
        intent.putExtra("token", token);
        startActivity(intent);
        // Reports result code 1 to the activity that started this one. This is the same code that
        // onActivityResult treats as signed in for request 1.
        setResult(1, null);
        dismisProgress();
        finish();
    }

    public void openWebCards() {
        String id = ContextUtils.getCardId(context);
        // Expects a saved card id. Every "OL" occurrence is removed, so "OL123" becomes "123" for
        // the web screen's "extra.id".
        id = id.replace("OL", "");
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("extra.id", id);
        startActivity(intent);
        finish();
    }
    public void ensureTaskFragment() {
        FragmentManager fm = getSupportFragmentManager();
        // Reuses a fragment already added under the "task" tag before creating a new one.
        taskFragment = (BackgroundTaskFragment) fm.findFragmentByTag("task");
        if (taskFragment == null) {
            if (fm.isDestroyed()) {
                // in case of fragment is destroyed, it may cause crash.
                return;
            }
            // Add the fragment
            taskFragment = new BackgroundTaskFragment();
            // The add is committed asynchronously, but the field is set at once, so the caller can
            // start its task on this instance straight away.
            fm.beginTransaction()
                    .add(taskFragment, "task")
                    .commit();
            return;
        }
    }
    public void showUpgradeDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getString(R.string.alert_upgrade_version));
        alertDialog.setMessage(getString(R.string.alert_upgrade_version_message));
        // Only a positive button is set, with this activity as listener. Its onClick opens the
        // store page, sends the logout action and closes the screen.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), this);
        alertDialog.show();
    }

    /** The Facebook sign-in callback; FacebookEmailCallback reaches this screen through it. */
    abstract class LoginCallback implements FacebookCallback<LoginResult> {
        /**
         * The outer activity, available to code that holds only the callback instance.
         */
        final WelcomeActivity activity = WelcomeActivity.this;
    }

    public void setupLoginButtons() {
        Button btnLogin = (Button) findViewById(R.id.welcome_button_signin);
        btnLogin.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, LoginActivity.class);
                        View bottomBar = findViewById(R.id.bottombar);
                        findViewById(R.id.welcome_button_signin);
                        findViewById(R.id.img_login_bg);
                        // The bottom bar is shared with the login screen under the transition name
                        // "inputbox". The login result returns as request code 1.
                        Pair fadeElement = Pair.create(bottomBar, "inputbox");
                        ActivityOptionsCompat options = ActivityOptionsCompat.
                                makeSceneTransitionAnimation(hostActivity, fadeElement);
                        ActivityCompat.startActivityForResult(hostActivity, intent, 1, options.toBundle());
                    }
                });

        Button registerButton = (Button) findViewById(R.id.welcome_button_newaccount);
        registerButton.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, RegisterActivity.class);
                        // Registration returns through request code 200, whose extras carry token,
                        // user, uid and msg.
                        startActivityForResult(intent, 200);
                    }
                });
        LoginButton loginButton = (LoginButton) findViewById(R.id.authButton);

        // Requests the public profile and email permissions. The callback manager created in
        // onCreate must exist before this registration, and onActivityResult forwards results to
        // it.
        loginButton.setPermissions(Arrays.asList("public_profile", "email"));
        loginButton.registerCallback(callbackManager, new LoginCallback() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Keeps the token and user id for a later social token. It then asks the Graph API
                // "me" endpoint for only id and email, asynchronously; the response goes to
                // FacebookEmailCallback, which receives this callback.
                String token = loginResult.getAccessToken().getToken();
                facebookToken = token;
                facebookUserId = loginResult.getAccessToken().getUserId();
                AccessToken accessToken = loginResult.getAccessToken();
                final Bundle graphParameters = new Bundle();
                graphParameters.putString("fields", "id,email");
                GraphRequest request = GraphRequest.newMeRequest(accessToken, new FacebookEmailCallback(this));
                request.setParameters(graphParameters);
                request.executeAsync();

            }

            // Cancel and error leave the screen unchanged and show no message.
            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
            }
        });
    }

    @Override
    public void createProgress() {
        // Shows a non-cancelable indeterminate spinner. Any exception while showing it is
        // swallowed, so the task still proceeds.
        try {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.login_progress));
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();
        } catch (Exception e) {
        }
    }


    @Override
    public void dismisProgress() {
        if (this.progressDialog != null) {
            // Dismissing a dialog whose window is already detached throws
            // IllegalArgumentException, which is printed. Other exceptions are ignored silently.
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded first, so the Facebook login button receives its own result whatever the
        // request code.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        // Request 1 is the login screen. Its result code 1 means signed in and closes this screen;
        // other codes keep it open.
        if (requestCode == 1) {
            if (resultCode == 1) {
                finish();
            }
        } else if (requestCode == 1007) {
            if (resultCode == RESULT_OK) {
                finish();
            } else {
                ContextUtils.showAlert(this, "Login Fail");
            }
        } else if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    Bundle extras = data.getExtras();
                    String member = extras.getString("url");
                    try {
                        member = URLDecoder.decode(member, "UTF-8");
                        String[] result = member.split("/");
                        String strUser = result[7];
                        // An existing pending bundle keeps its token and uid; only its "user" is
                        // replaced by the name from the URL.
                        if (pendingBundle == null) {
                            pendingBundle = new Bundle();
                            String token = result[5];
                            String strUid = result[6];
                            pendingBundle.putString("token", token);
                            pendingBundle.putString("uid", strUid);
                        }
                        pendingBundle.putString("user", strUser);

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                registerAccount();
            } else {

                // A canceled or failed profile step also ends the Facebook session, so the next
                // attempt starts a new Facebook login.
                ContextUtils.showAlert(this, "Login Fail");
                LoginManager.getInstance().logOut();
            }
        } else if (requestCode == 200) {
            if (resultCode == RESULT_OK) {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    String token = extras.getString("token");
                    if (token != null) {
                        // Set before routing, so later checkExistingAccount runs in shop-debug
                        // mode skip the consent screen.
                        ContextUtils.setConsentComplete(context, true);
                        String authority = getString(R.string.account_type);
                        String strUser = extras.getString("user");
                        String strUid = extras.getString("uid");
                        Account account = new Account(strUser, authority);
                        AccountManager accountManager = AccountManager.get(this);
                        // Same account setup as registerAccount, except that the authenticator
                        // result also carries the uid as KEY_CALLER_UID.
                        boolean addAccountSuccess = accountManager.addAccountExplicitly(account, "", null);
                        if (addAccountSuccess) {
                            accountManager.setUserData(account, "token", token);
                            accountManager.setUserData(account, "uid", strUid);
                            Bundle result = new Bundle();
                            Log.d("mymy myaccount", account.name + ";" + account.type + ";" + strUid);

                            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                            result.putString(AccountManager.KEY_CALLER_UID, strUid);
                            result.putString(AccountManager.KEY_AUTHTOKEN, token);
                            setAccountAuthenticatorResult(result);
                            startBackgroundSync();
                        }
                        startService(new Intent(this, CheckVersionService.class));
                        if (!ContextUtils.isShopDebug(this)) {
                            ContentResolver.setIsSyncable(account, getString(R.string.account_authority), 1);
                            ContentResolver.setSyncAutomatically(account, getString(R.string.account_authority), true);
                            ContentResolver.addPeriodicSync(account, getString(R.string.account_authority), new Bundle(), 1000L);
                        }
                        // In non-shop-debug mode, the "msg" extra is what openMyCards receives as
                        // the token.
                        String message = extras.getString("msg");
                        if (ContextUtils.isShopDebug(this)) {
                            if (hasLocalCards()) {
                                openWebCards();
                            } else {
                                OnlineCardTask onlineCardTask = new OnlineCardTask(this, ContextUtils.getAppId(this), "normal");
                                onlineCardTask.execute(0);
                            }
                        } else {
                            openMyCards(message);
                        }
                    }
                }
            }
        }
    }


    /**
     * These listener hooks need no action on this screen.
     */
    @Override
    public void onAllFinished() {
    }


    @Override
    public void onAttatchAgain() {
    }


    @Override
    public void onCancelled() {
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Reached from the upgrade dialog's only button. It opens this package's page through the
        // market: scheme, sends the logout action through ContextUtils and closes the screen.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        String action = context.getResources().getString(R.string.action_logout);
        ContextUtils.sendAction(context, action);
        finish();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        context = this;
        super.onCreate(savedInstanceState);
        appId = getString(R.string.app_id);
        consentViewModel = new ConsentViewmodel();
        // Puts the consent model in login mode; its response drives the outcome. A value of 1
        // enables automatic sync on every account of this type, starts sync and routes to the web
        // cards. A value of 2 logs out of Facebook, removes every such account and closes. Null
        // and other values do nothing.
        consentViewModel.setModeLogin();
        consentViewModel.getResponse().observe(this, value -> {
            if (value != null && value == 1) {
                AccountManager am = AccountManager.get(getApplicationContext());
                Account[] acc = am.getAccountsByType(getResources().getString(R.string.account_type));
                for (int i = 0; i < acc.length; i++) {
                    ContentResolver.setSyncAutomatically(acc[i], getResources().getString(R.string.account_authority), true);
                }
                startBackgroundSync();
                if (hasLocalCards()) {
                    openWebCards();
                } else {
                    OnlineCardTask onlineCardTask = new OnlineCardTask(context, ContextUtils.getAppId(getApplicationContext()), "normal");
                    onlineCardTask.execute(0);
                }
            } else if (value != null && value == 2) {
                LoginManager.getInstance().logOut();
                AccountManager am = AccountManager.get(getApplicationContext());
                Account[] acc = am.getAccountsByType(getResources().getString(R.string.account_type));
                for (int i = 0; i < acc.length; i++) {
                    am.removeAccount(acc[i], null, null);
                }
                finish();
            }
        });

        Intent intent = getIntent();

        if (intent != null) {
            // A "url" or "link" extra turns this screen into a forwarder. It opens the address in
            // a browsable VIEW intent and finishes before layout, login setup or session refresh,
            // so sessionHelper stays null. A non-empty "url" is checked first and wins.
            String url = intent.getStringExtra("url");
            String link = intent.getStringExtra("link");
            Intent goIntent = new Intent(Intent.ACTION_VIEW);
            goIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            if (url != null && !url.isEmpty()) {
                goIntent.setData(Uri.parse(url));
                startActivity(goIntent);
                finish();
                return;
            } else if (link != null) {
                goIntent.setData(Uri.parse(link));
                startActivity(goIntent);
                finish();
                return;
            }
        }
        setContentView(R.layout.activity_welcome);
        hostActivity = this;
        // Must exist before setupLoginButtons registers the login button with it.
        callbackManager = CallbackManager.Factory.create();
        sessionHelper = SessionHelper.getInstance(this);
        sessionHelper.refresh();
        setupLoginButtons();
        // No auto sign-in while a forced upgrade is pending (onResume shows its dialog).
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("upgrade", false)) {
            checkExistingAccount();
        }

        View v = findViewById(R.id.bottombar);
        ViewCompat.setOnApplyWindowInsetsListener(v, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                // Sizes the divider to the bottom system window inset in pixels, so a 48 px
                // navigation bar gives a 10 by 48 px divider. The insets are passed on and
                // returned unconsumed.
                int bottomInset = insets.getSystemWindowInsetBottom();
                int stbottomInset = insets.getStableInsetBottom();
                View divider = findViewById(R.id.divider);
                LinearLayout.LayoutParams dividerP = new LinearLayout.LayoutParams(10, bottomInset);
                divider.setLayoutParams(dividerP);
                ViewCompat.onApplyWindowInsets(v, insets);
                return insets;
            }
        });
    }

    @Override
    public void onDestroy() {

        // Covers a receiver still registered at destruction. Nulling the field prevents a second
        // unregister, which would throw.
        if (this.closeReceiver != null) {
            unregisterReceiver(this.closeReceiver);
            this.closeReceiver = null;
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (this.closeReceiver != null) {
            unregisterReceiver(this.closeReceiver);
            this.closeReceiver = null;
        }
        super.onPause();
    }

    @Override
    public void onPostExecute(Object result) {
        // Precondition: the result is a Bundle holding a non-null "task", plus "status" and "msg".
        Bundle resultBundle = (Bundle) result;
        String task = resultBundle.getString("task");
        boolean status = resultBundle.getBoolean("status");
        String msg = resultBundle.getString("msg");
        if (status) {
            // A successful Facebook server login becomes the pending account and is registered. It
            // is then routed like an existing account: the consent check and web cards in
            // shop-debug mode, otherwise the card list with the result's token.
            if (task.contentEquals("loginfacebook")) {
                pendingBundle = resultBundle;
                registerAccount();
                if (ContextUtils.isShopDebug(this)) {
                    if (ContextUtils.getConsentComplete(this)) {
                        if (hasLocalCards()) {
                            openWebCards();
                        } else {
                            OnlineCardTask onlineCardTask = new OnlineCardTask(this, ContextUtils.getAppId(this), "normal");
                            onlineCardTask.execute(0);
                        }
                    } else {
                        Intent newIntent = new Intent(this, ConsentActivity.class);
                        startActivityForResult(newIntent, 11201);
                    }
                } else {
                    openMyCards(pendingBundle.getString("token"));
                }
            } else if (task.contentEquals("online")) {
                if (ContextUtils.isShopDebug(this)) {
                    if (hasLocalCards()) {
                        openWebCards();
                    } else {
                        OnlineCardTask onlineCardTask = new OnlineCardTask(this, ContextUtils.getAppId(this), "normal");
                        onlineCardTask.execute(0);
                    }
                } else {
                    openMyCards(msg);
                }
            } else if (task.contentEquals("getcards")) {
                // A successful "getcards" result passes its "msg" to openMyCards as the token.
                openMyCards(msg);
            }
        } else if (task.contentEquals("loginfacebook")) {
            // A failed Facebook server login sends the user to complete a profile with a social
            // token. For example, user id "42", token "abc" and app id "7" give "fb:42:abc:7". The
            // email is added when known, and the answer returns as request 100.
            String token = String.format("%s:%s:%s:%s", "fb", facebookUserId, facebookToken, getString(R.string.app_id));
            if (facebookEmail != null) {
                Intent intent = new Intent(this, ProfileActivity.class);
                intent.putExtra("socialtoken", token);
                intent.putExtra("email", facebookEmail);
                startActivityForResult(intent, 100);
            } else {
                Intent intent = new Intent(this, ProfileActivity.class);
                intent.putExtra("socialtoken", token);
                startActivityForResult(intent, 100);
            }
        } else {
            // Any other failure shows the task's message, or the network error text when it has
            // none.
            if (msg == null) {
                msg = getString(R.string.MSG_NETWORK_ERROR);
            }
            ContextUtils.showAlert(this, msg);
        }
        // Runs on every branch, so the spinner from onPreExecute is closed even after a new screen
        // was started.
        dismisProgress();
    }


    @Override
    public void onPreExecute() {
        // Dismisses any earlier spinner before creating the next, because createProgress
        // overwrites the only field that refers to it.
        dismisProgress();
        createProgress();
    }


    @Override
    public void onProgressUpdate(Bundle data) {
    }


    @Override
    public void onLoadFailed(String task, String message, ResultResponse errorObj) {
        // Shows the error object's message rather than the message argument.
        ContextUtils.showAlert(this, errorObj.msg);
    }

    @Override
    public void onLoaded(String type, boolean hasSetting, boolean reload, String id, OnlineCard card) {
        // Any successful online card load, whatever its type or flags, opens the web card screen
        // for the saved card id.
        openWebCards();
    }

    @Override
    public void onResume() {

        super.onResume();

        Bundle bundle = getIntent().getExtras();
        Uri uri = getIntent().getData();
        // The forced-upgrade dialog shows on every resume while the "upgrade" preference is true.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("upgrade", false)) {
            showUpgradeDialog();
        }
        AppEventsLogger.activateApp(getApplication(), getString(R.string.facebook_adid));
        IntentFilter closeFilter = new IntentFilter();
        closeFilter.addAction("close_welcome");
        closeFilter.addCategory(getString(R.string.account_authority));
        // A fresh receiver replaces any earlier one. The old one is unregistered first, so only
        // one stays registered.
        if (this.closeReceiver != null) {
            unregisterReceiver(this.closeReceiver);
        }
        this.closeReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        // Android 13 (API 33) and later take an explicit export flag; here the receiver is
        // registered as exported. It matches only the "close_welcome" action with the authority
        // category.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(this.closeReceiver, closeFilter,RECEIVER_EXPORTED);
        } else {
            registerReceiver(this.closeReceiver, closeFilter);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshes the session each time the screen becomes visible. sessionHelper is null when
        // onCreate returned early to forward a url or link.
        if (sessionHelper != null) {
            sessionHelper.refresh();
        }

    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
