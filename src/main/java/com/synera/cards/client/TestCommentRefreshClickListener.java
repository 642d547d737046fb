/*
 * Click handler that opens the comment activity's image picker and does nothing else.
 */
package com.synera.cards.client;

import android.view.View;

final class TestCommentRefreshClickListener implements View.OnClickListener {
    final TestCommentActivity activity;

    TestCommentRefreshClickListener(TestCommentActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        activity.pickImage();
    }
}
