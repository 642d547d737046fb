/*
 * Shows a server-hosted consent page in a WebView and turns the page's navigation into an activity
 * result. onCreate builds the page URL from the stored token, device uuid, locale, device model
 * and a mode read from the shared ConsentViewmodel singleton. The WebViewClient then watches
 * requested paths: an approve path marks consent complete and reports OK, a close path reports
 * cancel, and other links go to an external viewer. The static instance field holds the running
 * activity until finish clears it. onResume registers a logout broadcast receiver, which onDestroy
 * unregisters.
 */
package com.synera.cards.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.synera.cards.client.models.ConsentViewmodel;

import app.util.CardApi;
import app.util.ContextUtils;
import app.util.DeviceInfo;
import app.config.ApiConfig;

public class ConsentActivity extends AppCompatActivity {
    /**
     * Set in onCreate, cleared in finish, and passed to viewModel.setOK when the page approves.
     */
    public static ConsentActivity instance;
    private ConsentViewmodel viewModel;
    View closeButton;
    private WebView webView;

    private BroadcastReceiver logoutReceiver;

    /**
     * Exposed to page scripts as Android.canGoBack. It answers asynchronously by calling the
     * page's backCallback with true or false.
     */
    @JavascriptInterface
    public void canGoBack() {
        // Posted to the WebView because JavaScript interface calls arrive off the UI thread, and
        // WebView methods must run on it.
        this.webView.post(() -> webView.loadUrl("javascript:backCallback(" + webView.canGoBack() + ")"));
    }

    @Override
    public void finish() {
        ConsentActivity.instance = null;
        super.finish();
    }

    /**
     * Only walks back through WebView history. With no history the press is consumed and the
     * activity stays open, so leaving goes through the page's approve or close links.
     */
    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ConsentActivity.instance = this;
        super.onCreate(savedInstanceState);

        String token = CardApi.findToken(this);
        if (token == null || token.isEmpty()) {
            finish();
        }

        FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.activity_consent);
        // Mode defaults to 1 when there is no view model. That hides the close button and sends
        // only channel=A.
        int mode = 1;
        viewModel = ConsentViewmodel.getInstance();

        if (viewModel == null) {
            finish();
        } else {
            mode = viewModel.getMode();
        }

        closeButton = findViewById(R.id.close_button);

        this.webView = (WebView) findViewById(R.id.webview);
        // Remote inspection of page content is enabled only for debuggable builds.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        // Modes 0 and 1 hide the native close button. Any other mode shows it and wires it to
        // cancelConsent.
        if (mode == 0 || mode == 1) {
            closeButton.setVisibility(View.GONE);
        } else {
            closeButton.setVisibility(View.VISIBLE);
            closeButton.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    cancelConsent();
                }
            });
        }

        webView.setWebViewClient(new WebViewClient());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.addJavascriptInterface(this, "Android");
        webView.callOnClick();
        settings.setLightTouchEnabled(false);
        settings.setTextZoom(100);
        webView.setOnTouchListener(null);
        settings.setSupportZoom(false);

        // Starts as cancelled, so the result stays RESULT_CANCELED unless the approve path is
        // reached.
        setResult(RESULT_CANCELED);

        // Replaces the plain client set above, so only this client handles navigation.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Log.d("overid url0", request.toString());
                Log.d("overid url1", request.getUrl().getPath());
                // Matching uses contains on the path, so the approve or close segment is
                // recognised under any prefix. Approve is checked first.
                if (request.getUrl().getPath().contains("/privateweb/consent/approve")) {
                    ContextUtils.setConsentComplete(getApplicationContext(), true);
                    setResult(RESULT_OK);
                    viewModel.setOK(instance);
                    finish();
                } else if (request.getUrl().getPath().contains("/privateweb/consent/close")) {
                    setResult(RESULT_CANCELED);
                    viewModel.setCancel();
                    finish();
                } else {
                    // Any other link opens in an external app. Returning true keeps the WebView on
                    // the consent page.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(request.getUrl().toString()));
                    startActivity(intent);
                    return true;
                }
                // Reached only after an approve or close path, once finish has been requested.
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlStr) {
                Log.d("overid url2", urlStr);
                return super.shouldOverrideUrlLoading(view, urlStr);
            }
        });

        // When the activity is recreated, the page comes back through restoreState in
        // onRestoreInstanceState instead of being reloaded.
        if (savedInstanceState == null) {
            String urlParam = "";
            // Example: mode 3 gives "&channel=A&card_id=" plus the TParam card id, followed by
            // "&close=1". A mode above 4 with a view model matches no branch, so it sends neither
            // channel nor close.
            if (viewModel != null && mode > 1) {
                if (mode == 2) {
                    urlParam = "&channel=A&card_id=" + viewModel.getSParam().cardId;
                } else if (mode == 3) {
                    urlParam = "&channel=A&card_id=" + viewModel.getTParam().cardId;
                } else if (mode == 4) {
                    urlParam = "&channel=A&card_id=" + viewModel.getPParam().cardId;
                }
            }else{
                urlParam = "&channel=A";
            }
            if (mode == 2 || mode == 3 || mode == 4) {
                urlParam += "&close=1";
            }
            // The token is looked up again here, and the mode-specific parameters sit between
            // locale and client.
            webView.loadUrl(ApiConfig.baseUrl+"privateweb/consent?token=" + CardApi.findToken(this)+"&uuid=" + CardApi.getDeviceUuid(this)+"&locale=" + ContextUtils.getLanguage2(this) + urlParam + "&client=" + DeviceInfo.getDeviceModel());
        }
    }


    @Override
    public void onDestroy() {
        // Removes the receiver registered in onResume and clears the field.
        if (this.logoutReceiver != null) {
            unregisterReceiver(this.logoutReceiver);
            this.logoutReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        this.webView.restoreState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        String token = CardApi.findToken(this);

        if (token == null || token.isEmpty()) {
            finish();
        }

        // A logout broadcast starts WelcomeActivity, logs out, restarts and closes this screen.
        final String ACTION = getResources().getString(R.string.action_logout);
        AppEventsLogger.activateApp(getApplication());
        supportInvalidateOptionsMenu();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION);
        intentFilter.addCategory(getString(R.string.account_authority));
        // Drop the receiver registered by an earlier resume before replacing it
        if (this.logoutReceiver != null) {
            unregisterReceiver(this.logoutReceiver);
        }
        this.logoutReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().contentEquals(ACTION)) {
                    startActivity(new Intent(ConsentActivity.this, WelcomeActivity.class));
                    ContextUtils.logOutAndRestart();
                    finish();
                }
            }
        };

        // From Android 13 the receiver is registered as not exported, so broadcasts from other
        // apps do not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(logoutReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(logoutReceiver, intentFilter);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }


    /**
     * Only reports cancel to the view model. The activity itself stays open.
     */
    public final void cancelConsent() {
        viewModel.setCancel();
    }
}
