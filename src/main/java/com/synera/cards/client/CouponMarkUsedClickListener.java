/*
 * Click handler for the coupon info dialog. When the coupon is already used, it shows the used
 * marker and greys the feed image. It can also run the close-after-use step, and it dismisses the
 * info dialog.
 */
package com.synera.cards.client;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import app.util.ContextUtils;

final class CouponMarkUsedClickListener implements View.OnClickListener {
    /**
     * When true, the click also runs the activity's close-after-use step.
     */
    final boolean dismissAfter;
    final CouponActivity activity;

    CouponMarkUsedClickListener(CouponActivity activity, boolean dismissAfter) {
        this.activity = activity;
        this.dismissAfter = dismissAfter;
    }

    public void onClick(View arg0) {
            if (activity.couponUsed) {
                activity.statusImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_marker_used_coupon));
                ImageView feedImage = activity.itemFeedImage;
                // The current drawable is passed to makeGrayscale and then set back on the same
                // feed image view.
                Drawable d = activity.itemFeedImage.getDrawable();
                ContextUtils.makeGrayscale(d);
                feedImage.setImageDrawable(d);
            }
            if (dismissAfter) {
                CouponActivity.closeAfterUse(activity);
            }
            // The dialog is dismissed in every case, after any close step.
            activity.infoDialog.dismiss();
    }
}
