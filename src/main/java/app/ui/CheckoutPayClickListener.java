/*
 * Each click builds a new PostMessageTask from the help desk fragment's activity and listener,
 * installs it as messageAdapter and post callback, then posts the comment and refreshes the list.
 */
package app.ui;

import android.view.View;

import app.task.PostMessageTask;

final class CheckoutPayClickListener implements View.OnClickListener {

    final HelpDeskFragment fragment;

    CheckoutPayClickListener(HelpDeskFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.messageAdapter = new PostMessageTask(fragment.activity, fragment.listener);
        fragment.setPostCallback(fragment.messageAdapter);
        fragment.postComment();
        fragment.refreshList();
    }
}
