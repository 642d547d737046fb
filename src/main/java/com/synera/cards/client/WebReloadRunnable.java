/*
 * Runnable that loads the activity's start URL. The load is posted to the web view's message queue
 * so it runs on the UI thread.
 */
package com.synera.cards.client;

final class WebReloadRunnable implements Runnable {
    final WebActivity activity;

    WebReloadRunnable(WebActivity activity) {
        this.activity = activity;
    }

    public void run() {
        activity.webView.post(new Runnable() {
            public void run() {
                activity.webView.loadUrl(activity.startUrl);
            }
        });
    }
}
