/*
 * Retry action for the order screen's error snackbar: asks the fragment's view model to reload the
 * order, passing "true".
 */
package app.ui;

import android.view.View;

final class ReloadOrderClickListener implements View.OnClickListener {
    final OrderDetailFragment fragment;

    ReloadOrderClickListener(OrderDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        this.fragment.orderHistoryViewModel.reloadOrder(this.fragment.getContext(), "true");
    }
}
