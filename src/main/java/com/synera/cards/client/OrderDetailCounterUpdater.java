/*
 * Updates the order count label from ordersCount. At zero the label is hidden with GONE and takes
 * no space; otherwise it shows the number, so 3 shows "3".
 */
package com.synera.cards.client;

import android.view.View;

final class OrderDetailCounterUpdater implements Runnable {
    final OrderDetailActivity activity;

    OrderDetailCounterUpdater(OrderDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        OrderDetailActivity host = activity;
        if (host.ordersCount == 0) {
            host.countText.setVisibility(View.GONE);
        } else {
            host.countText.setVisibility(View.VISIBLE);
            host.countText.setText(Integer.toString(host.ordersCount));
        }
    }
}
