/*
 * Chrome client that copies each load progress value, from 0 to 100, into the order activity's web
 * progress bar.
 */
package com.synera.cards.client;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class WebProgressChromeClient extends WebChromeClient {
    final OrderDetailActivity activity;

    WebProgressChromeClient(OrderDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        activity.webProgress.setProgress(newProgress);
        super.onProgressChanged(view, newProgress);
    }
}
