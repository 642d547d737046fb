/*
 * WebView client that shows the order activity's web progress bar when a page starts loading. When
 * the page finishes, it hides the bar and stops the swipe-to-refresh spinner.
 */
package com.synera.cards.client;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class WebPageLoadClient extends WebViewClient {
    final OrderDetailActivity activity;

    WebPageLoadClient(OrderDetailActivity activity) {
        this.activity = activity;
    }

    public void onPageFinished(WebView view, String url) {
        activity.webProgress.setVisibility(View.GONE);
        // Stopping the refresh indicator here ends a pull-to-refresh once the reloaded page is
        // done.
        activity.swipeContainer.setRefreshing(false);
    }

    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        activity.webProgress.setVisibility(View.VISIBLE);
        super.onPageStarted(view, url, favicon);
    }
}
