/*
 * Dialog button listener that ignores which button was pressed and passes the captured fragment
 * and price model to CreditPriceFragment.startPurchase.
 */
package app.ui;

import android.content.DialogInterface;

import com.synera.cards.client.models.CreditsPrice;

final class CreditsPurchaseClickListener implements DialogInterface.OnClickListener {

    final CreditPriceFragment fragment;
    final CreditsPrice price;

    CreditsPurchaseClickListener(CreditPriceFragment fragment, CreditsPrice model) {
        this.fragment = fragment;
        this.price = model;
    }

    @Override
    public void onClick(final DialogInterface dialog, int which) {
        CreditPriceFragment.startPurchase(fragment, price);
    }
}
