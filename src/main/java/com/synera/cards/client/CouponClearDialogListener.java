/*
 * Dialog button handler on the coupon screen that opens the activity's web page and then dismisses
 * the dialog, whichever button was pressed.
 */
package com.synera.cards.client;

import android.content.DialogInterface;

final class CouponClearDialogListener implements DialogInterface.OnClickListener {
    final CouponActivity activity;

    CouponClearDialogListener(CouponActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
            activity.openWebActivity();
            dialog.dismiss();
    }
}
