/*
 * Dialog handler that shows progress and starts the reward loader under id 3. initLoader reuses an
 * existing loader with that id instead of restarting it.
 */
package com.synera.cards.client;

import android.content.DialogInterface;

final class RewardRetryClickListener implements DialogInterface.OnClickListener {
    final RewardActivity activity;

    RewardRetryClickListener(RewardActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        activity.createProgress();
        activity.getSupportLoaderManager().initLoader(3, null, activity.rewardLoader);
    }
}
