/*
 * Runnable that passes the web view, window, receipt string resource and screenshot name to
 * ContextUtils.captureWebView when run.
 */
package com.synera.cards.client;

import app.util.ContextUtils;

final class WebSaveReceiptRunnable implements Runnable {
    final WebActivity activity;

    WebSaveReceiptRunnable(WebActivity activity) {
        this.activity = activity;
    }

    public void run() {
        ContextUtils.captureWebView(activity.activityRef, activity.getWindow(), activity.webView, activity.getString(R.string.savereceipt), activity.screenshotName);
    }
}
