/*
 * Runnable whose only work is hiding the order activity's success view.
 */
package com.synera.cards.client;

final class OrderRefreshRunnable implements Runnable {
    final OrderDetailActivity activity;

    OrderRefreshRunnable(OrderDetailActivity activity) {
        this.activity = activity;
    }

    public void run() {
        activity.hideSuccessView();
    }
}
