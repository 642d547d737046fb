/*
 * Runnable that asks the input method service to show the keyboard for the comment field's window,
 * then gives that field focus.
 */
package com.synera.cards.client;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

final class CommentInputFocusRunnable implements Runnable {
    final TestCommentActivity activity;

    CommentInputFocusRunnable(TestCommentActivity activity) {
        this.activity = activity;
    }

    /**
     * SHOW_IMPLICIT marks the keyboard request as not explicitly made by the user.
     */
    public void run() {
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInputFromWindow(activity.commentEditText.getApplicationWindowToken(), InputMethodManager.SHOW_IMPLICIT, 0);
        activity.commentEditText.requestFocus();
    }
}
