/*
 * Dialog button handler: a click on any button it is attached to calls the static
 * CreditPriceFragment.openLineStore with the stored fragment.
 */
package app.ui;

import android.content.DialogInterface;

final class ConfirmClickListener implements DialogInterface.OnClickListener {
    final CreditPriceFragment fragment;
    ConfirmClickListener(CreditPriceFragment f) {
        this.fragment = f;
    }
    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        CreditPriceFragment.openLineStore(fragment);
    }
}
