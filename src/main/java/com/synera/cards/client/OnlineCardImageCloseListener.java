/*
 * Click handler that closes the online card image screen with custom exit animations.
 * overridePendingTransition is called right after finish so the animations apply to this exit.
 */
package com.synera.cards.client;

import android.view.View;

final class OnlineCardImageCloseListener implements View.OnClickListener {
    final OnlineCardImageActivity activity;

    OnlineCardImageCloseListener(OnlineCardImageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.finish();
        activity.overridePendingTransition(R.anim.left_to_right_re, R.anim.left_to_right);
    }
}
