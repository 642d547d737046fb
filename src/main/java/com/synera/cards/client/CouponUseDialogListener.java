/*
 * Handles the coupon-use confirmation dialog. On the positive button it builds an argument bundle
 * and starts one of two coupon-use tasks through the activity's task fragment, then clears the
 * data of the activity's launch intent. The mode given at construction picks the task: 0 sends the
 * card, coupon and feed ids, and any other value sends the code.
 */
package com.synera.cards.client;

import android.content.DialogInterface;
import android.os.Bundle;

import app.task.UseCouponNoQrTask;
import app.task.UseCouponTask;

final class CouponUseDialogListener implements DialogInterface.OnClickListener {
    final int mode;
    final CouponActivity activity;
    /**
     * Sent as the code argument only when mode is not 0.
     */
    final String code;

    CouponUseDialogListener(int mode, CouponActivity activity, String code) {
        this.activity = activity;
        this.mode = mode;
        this.code = code;
    }

    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            // Only the positive button acts; the negative button and any other value do nothing.
            case DialogInterface.BUTTON_POSITIVE:
                Bundle arguments;
                if (mode == 0) {
                    arguments = new Bundle();
                    arguments.putString("card_id", activity.cardId);
                    arguments.putString("coupon_id", activity.sourceId);
                    arguments.putString("feed_id", activity.feedId);
                    UseCouponNoQrTask noQrTask = new UseCouponNoQrTask(activity.self, activity.self);
                    // Without a task fragment no progress dialog is shown and no task runs, yet
                    // the intent data below is still cleared.
                    if (activity.taskFragment != null) {
                        CouponActivity.showProgressDialog(activity);
                        activity.taskFragment.startTask(arguments, noQrTask);
                    }
                } else {
                    arguments = new Bundle();
                    arguments.putString("code", code);
                    // In this branch feed_id is left out when the activity has none, while mode 0
                    // always puts it, even as null.
                    if (activity.feedId != null) {
                        arguments.putString("feed_id", activity.feedId);
                    }
                    UseCouponTask useCouponTask = new UseCouponTask(activity.self, activity.self);
                    if (activity.taskFragment != null) {
                        CouponActivity.showProgressDialog(activity);
                        activity.taskFragment.startTask(arguments, useCouponTask);
                    }
                }
                // Runs after either branch, whether or not a task was started.
                activity.launchIntent.setData(null);
                return;
            case DialogInterface.BUTTON_NEGATIVE:
                return;
            default:
                return;
        }
    }
}
