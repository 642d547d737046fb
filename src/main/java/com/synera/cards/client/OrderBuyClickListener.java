/*
 * Click handler that adds the order to the view model and shows the success view, but only when
 * the order is buyable and a view model exists.
 */
package com.synera.cards.client;

import android.view.View;

import com.synera.cards.client.models.OrderNGViewmodel;

final class OrderBuyClickListener implements View.OnClickListener {
    final OrderDetailActivity activity;

    OrderBuyClickListener(OrderDetailActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        // If the order cannot be bought or no view model is set, the click does nothing.
        if (activity.order.canbuy) {
            OrderNGViewmodel viewModel = activity.viewModel;
            if (viewModel != null) {
                viewModel.addOrder(activity.order);
                activity.showSuccessView();
                return;
            }
        }
    }
}
