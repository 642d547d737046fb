package com.synera.cards.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.synera.cards.client.models.LineResponse;
import com.synera.cards.client.models.OrderNGViewmodel;

/**
 * Stands for the LINE app when the payment page is a web (sandbox) page: shows the page of
 * "extra.url" and, once the payment leads to the return or complete URI of the LINE Pay reply,
 * returns that URL as "url" with RESULT_OK. Leaving with Back returns RESULT_CANCELED.
 */
public class LineSandboxActivity extends BaseAppActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_line_sandbox);
        webView = findViewById(R.id.web);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return finishIfReturned(url);
            }
        });
        setResult(Activity.RESULT_CANCELED);
        String url = getIntent().getStringExtra("extra.url");
        if (url != null) webView.loadUrl(url);
    }

    private static boolean matches(String url, String uri) {
        if (uri == null || uri.isEmpty()) return false;
        int query = uri.indexOf('?');
        return url.startsWith(query >= 0 ? uri.substring(0, query) : uri);
    }

    /** Ends the page with the URL when the payment has come back to the shop. */
    boolean finishIfReturned(String url) {
        OrderNGViewmodel viewModel = OrderNGViewmodel.getInstance();
        LineResponse response = viewModel != null ? viewModel.getLineResponse().getValue() : null;
        if (url == null || response == null) return false;
        if (matches(url, response.return_uri) || matches(url, response.complete_uri)) {
            Intent data = new Intent();
            data.putExtra("url", url);
            setResult(Activity.RESULT_OK, data);
            finish();
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
