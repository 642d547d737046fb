package app.ui;

import android.view.View;

/**
 * Retry handler of the order history. It reloads the whole history through the fragment's view
 * model.
 */
final class OrderHistoryReloadListener implements View.OnClickListener {
    final OrderHistoryFragment fragment;

    OrderHistoryReloadListener(OrderHistoryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        fragment.viewModel.reloadOrderHistory(fragment.getContext());
    }
}
