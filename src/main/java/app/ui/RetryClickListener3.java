/*
 * Retry action for the error snackbar: it calls the fragment's onRefresh, which asks the view
 * model to refresh.
 */
package app.ui;

import android.view.View;

final class RetryClickListener3 implements View.OnClickListener {
    final OrderFragment fragment;
    RetryClickListener3(OrderFragment f) {
        this.fragment = f;
    }
    @Override
    public void onClick(View v) {
        fragment.onRefresh();
    }
}
