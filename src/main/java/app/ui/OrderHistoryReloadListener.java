package app.ui;

import android.view.View;

/**
 * Retry handler for an order-history row. It reloads the whole history through the fragment's view
 * model.
 */
final class OrderHistoryReloadListener implements View.OnClickListener {
    final OrderHistoryFragment.OrderHistoryViewHolder holder;

    OrderHistoryReloadListener(OrderHistoryFragment.OrderHistoryViewHolder orderHistoryViewHolder) {
        this.holder = orderHistoryViewHolder;
    }

    @Override
    public final void onClick(View v) {
        holder.fragment.viewModel.reloadOrderHistory(holder.fragment.getContext());
    }
}
