package com.synera.cards.client;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.util.CardApi;
import app.util.ContextUtils;
import app.util.DeviceInfo;
import com.synera.cards.client.view.ToolAppActivity;
import app.config.ApiConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;

public class RegisterActivity extends ToolAppActivity implements DialogInterface.OnClickListener {
    protected String url = ApiConfig.registerUrl;
    private WebView webView;
    /**
     * Lets the anonymous WebViewClient pass this activity as the dialog listener and finish it.
     */
    private RegisterActivity self;

    @Override
    public void onBackPressed() {

        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Handles the network-error dialog from onReceivedError: any button dismisses it and closes
     * the screen.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        self = this;
        CookieManager cookieManager = CookieManager.getInstance();
        String loginUrl = "https://login.example";
        String cookieString = cookieManager.getCookie(loginUrl);
        webView = findViewById(R.id.webview);

        final WebSettings webSettings = webView.getSettings();
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        webSettings.setJavaScriptEnabled(true);
        Bundle extras = getIntent().getExtras();
        String defaultLang = Locale.getDefault().getLanguage();
        // Each value goes through Uri.encode, so spaces, ampersands or other reserved characters
        // in, for example, the Bluetooth name cannot break the query string.
        String url = this.url + "?uuid=" + Uri.encode(CardApi.getDeviceUuid(this)) + "&model=" + Uri.encode(DeviceInfo.getDeviceModel()) +
                "&device_name=" + Uri.encode(DeviceInfo.getBluetoothName()) +
                "&os_version=" + Uri.encode(DeviceInfo.getOsVersion()) + "&client=" + Uri.encode(getString(R.string.default_app_name)) +
                "&locale=" + Uri.encode(defaultLang);
        Log.d("mymy url", url);

        webView.loadUrl(url);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                if (url != null && url.regionMatches(true, 0, "synera://", 0, "synera://".length())) {
                    try {
                        url = URLDecoder.decode(url, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    String[] list = url.split("/");
                    if (list.length > 4 && list.length <= 7) {
                        StringBuilder builder = new StringBuilder(url);
                        builder.append(list[4]);
                        list = builder.toString().split("/");
                    }
                    // With fewer than 8 parts no result is set and the activity stays open.
                    if (list.length < 8) {
                        return;
                    }

                    final String name = list[7];
                    final String token = list[5];
                    final String uid = list[6];

                    Intent result = new Intent();
                    result.putExtra("result", true);
                    result.putExtra("user", name);
                    result.putExtra("token", token);
                    result.putExtra("uid", uid);
                    setResult(RESULT_OK, result);
                    // When this activity is hosted inside a parent, the result is set on the
                    // parent so the caller receives it.
                    if (getParent() == null)
                        setResult(RESULT_OK, result);
                    else
                        getParent().setResult(RESULT_OK, result);
                    self.finish();

                } else {
                    super.onPageStarted(view, url, favicon);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                view.stopLoading();
                if (!failingUrl.contains("synera://")) {
                    ContextUtils.showDialog(getString(R.string.MSG_NETWORK_ERROR), self, self);
                }
                view.loadUrl("file:///android_asset/error.html");
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // With no history left, home returns RESULT_OK with result true but no user, token or uid
        // extras.
        if (id == android.R.id.home) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                Intent result = new Intent();
                result.putExtra("result", true);
                setResult(RESULT_OK, result);
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


}
