package com.synera.cards.client;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.synera.cards.client.view.ToolAppActivity;

import app.config.ApiConfig;
import app.util.CardApi;
import app.util.ContextUtils;

/**
 * A card's web pages: the card page of "extra.id" (card id without "OL"), opened on the view
 * "extra.view" (0 card home, 1 booking, 2 coupon, 3 shop order, 4 points, 6 credits, 7 feed) and
 * the item "extra.detail_id". The pages come from ApiConfig.appUrl with the signed-in token. A
 * plain web address is shown with "extra.url". The running instance is kept in {@link #instance}
 * so that a new target can be handed to it with loadCard. Pages may call Android.reload() and
 * Android.saveReceipt(name) (the receipt is saved as a screenshot of the page).
 */
public class WebActivity extends ToolAppActivity {
    public static WebActivity instance;
    public WebActivity activityRef;
    public WebView webView;
    public String startUrl;
    public String screenshotName;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        activityRef = this;
        setContentView(R.layout.activity_web);

        progressBar = (ProgressBar) findViewById(R.id.web_progress);
        webView = (WebView) findViewById(R.id.web_webview);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.addJavascriptInterface(this, "Android");
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                setTitle(title);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }
        });

        Intent intent = getIntent();
        String url = intent.getStringExtra("extra.url");
        if (url != null) {
            startUrl = url;
            webView.loadUrl(startUrl);
        } else {
            loadCard(intent.getIntExtra("extra.view", 0), intent.getStringExtra("extra.id"), intent.getStringExtra("extra.detail_id"));
        }
    }

    /** Shows the given view of a card's pages, e.g. loadCard(2, "42", "7") for coupon 7 of card 42. */
    public void loadCard(int view, String id, String detail) {
        id = id.replace("OL", "");
        startUrl = ApiConfig.appUrl + "?card_id=" + id + "&view=" + view
                + (detail != null ? "&detail_id=" + detail : "")
                + "&token=" + CardApi.findToken(this) + "&uuid=" + CardApi.getDeviceUuid(this)
                + "&locale=" + ContextUtils.getLanguage2(this);
        screenshotName = "receipt_" + id + "_" + view + (detail != null ? "_" + detail : "") + ".png";
        webView.loadUrl(startUrl);
    }

    @JavascriptInterface
    public void reload() {
        runOnUiThread(new WebReloadRunnable(this));
    }

    @JavascriptInterface
    public void saveReceipt(String name) {
        if (name != null && !name.isEmpty()) {
            screenshotName = name;
        }
        runOnUiThread(new WebSaveReceiptRunnable(this));
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.left_to_right_re, R.anim.left_to_right);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
