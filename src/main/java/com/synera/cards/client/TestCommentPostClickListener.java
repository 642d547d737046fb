/*
 * Click handler that sends a comment, with text, a picked image or both, through loader 2, passing
 * the post id and message as arguments.
 */
package com.synera.cards.client;

import android.os.Bundle;
import android.view.View;

final class TestCommentPostClickListener implements View.OnClickListener {
    final TestCommentActivity activity;

    TestCommentPostClickListener(TestCommentActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        String comment = activity.commentEditText.getText().toString();
        // Posting needs non-empty text or a picked image; with neither, the click does nothing.
        if ((activity.commentEditText != null && comment.length() > 0) || activity.tempImagePath != null) {
            final Bundle arguments = new Bundle();
            arguments.putString("pid", activity.postId);
            arguments.putString("msg", comment);
            // When shouldLoad is set, the loader is initialised and the comments reloaded.
            // Otherwise restartLoader forces a fresh request with the new arguments.
            if (activity.shouldLoad) {
                activity.self.getSupportLoaderManager().initLoader(2, arguments, activity.self);
                TestCommentActivity.reloadComments(activity);
                return;
            }
            activity.self.getSupportLoaderManager().restartLoader(2, arguments, activity.self);
        }
    }
}
