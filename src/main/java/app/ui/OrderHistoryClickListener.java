/*
 * Click listener that calls saveQrImage on the given BankQrDialogFragment and holds no other
 * state.
 */
package app.ui;

import android.view.View;

public final class OrderHistoryClickListener implements View.OnClickListener {
    public final BankQrDialogFragment controller;

    public OrderHistoryClickListener(BankQrDialogFragment controller) {
        this.controller = controller;
    }

    @Override
    public final void onClick(View view) {
        this.controller.saveQrImage();
    }
}
