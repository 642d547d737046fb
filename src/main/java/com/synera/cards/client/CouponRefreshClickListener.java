/*
 * Click handler that shows the coupon activity's progress indicator and then requests coupon use
 * again with false as the flag.
 */
package com.synera.cards.client;

import android.view.View;

final class CouponRefreshClickListener implements View.OnClickListener {
    final CouponActivity activity;

    CouponRefreshClickListener(CouponActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        activity.showProgress();
        activity.requestUseCoupon(false);
    }
}
