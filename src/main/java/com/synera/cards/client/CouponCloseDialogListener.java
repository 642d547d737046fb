/*
 * Dialog button handler that dismisses the dialog and then finishes the coupon activity, closing
 * the screen for any button pressed.
 */
package com.synera.cards.client;

import android.content.DialogInterface;

final class CouponCloseDialogListener implements DialogInterface.OnClickListener {
    final CouponActivity activity;

    CouponCloseDialogListener(CouponActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.finish();
    }
}
