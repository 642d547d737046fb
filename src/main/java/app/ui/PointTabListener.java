package app.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Points page of a card whose menu_config gives the "point" entry a URL: shows that page
 * (argument "ARG_URL") in a WebView instead of the native points list. PointList and
 * CardHomeActivity reload it after point updates.
 */
public class PointTabListener extends AnalyticsFragment {
    private WebView webView;
    private String url;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        url = getArguments() != null ? getArguments().getString("ARG_URL") : null;
        webView = new WebView(getActivity());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Links stay inside this page.
        webView.setWebViewClient(new WebViewClient());
        if (url != null) {
            webView.loadUrl(url);
        }
        return webView;
    }

    /** Reloads the page currently shown. */
    public void refresh() {
        if (webView != null) {
            webView.reload();
        }
    }

    /** Goes back to the card's points page, dropping any page the user moved to. */
    public void resetPointTab() {
        if (webView != null && url != null) {
            webView.clearHistory();
            webView.loadUrl(url);
        }
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }
}
