/*
 * Posts the composed comment after installing a new AddCommentTask as both the fragment's adapter
 * field and its post callback, so each tap uses a fresh task.
 */
package app.ui;

import android.view.View;

import app.task.AddCommentTask;

final class SendCommentClickListener implements View.OnClickListener {
    final CommentsFragment fragment;

    SendCommentClickListener(CommentsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        fragment.adapter = new AddCommentTask(fragment.activity, fragment.listener);
        fragment.setPostCallback(fragment.adapter);
        fragment.postComment();
    }
}
