/*
 * Click handler that dismisses the reward activity's redeem dialog and does nothing else.
 */
package com.synera.cards.client;

import android.view.View;

final class RewardDismissClickListener implements View.OnClickListener {
    final RewardActivity activity;

    RewardDismissClickListener(RewardActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        activity.redeemDialog.dismiss();
    }
}
