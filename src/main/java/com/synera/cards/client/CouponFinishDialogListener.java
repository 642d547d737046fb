/*
 * Dialog button handler that finishes the coupon activity without dismissing the dialog itself,
 * whichever button was pressed.
 */
package com.synera.cards.client;

import android.content.DialogInterface;

final class CouponFinishDialogListener implements DialogInterface.OnClickListener {
    final CouponActivity activity;

    CouponFinishDialogListener(CouponActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
