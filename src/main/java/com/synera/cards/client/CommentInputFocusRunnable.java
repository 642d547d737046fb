package com.synera.cards.client;

import android.view.inputmethod.InputMethodManager;

final class CommentInputFocusRunnable implements Runnable {
    final TestCommentActivity activity;

    CommentInputFocusRunnable(TestCommentActivity activity) {
        this.activity = activity;
    }

    public void run() {
        ((InputMethodManager) activity.getSystemService("input_method")).toggleSoftInputFromWindow(activity.commentEditText.getApplicationWindowToken(), 1, 0);
        activity.commentEditText.requestFocus();
    }
}
