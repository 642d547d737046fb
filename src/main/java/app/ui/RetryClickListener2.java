/*
 * Snackbar retry action that asks the checkout fragment's view model to update the cart again.
 */
package app.ui;

import android.view.View;

final class RetryClickListener2 implements View.OnClickListener {

    final CheckoutFragment fragment;

    RetryClickListener2(CheckoutFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.viewModel.updateCart();
    }
}
