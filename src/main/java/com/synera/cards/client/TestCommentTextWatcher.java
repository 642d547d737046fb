/*
 * Text watcher that, after each edit, enables the send button when the comment text is non-empty
 * or an image has been picked, and disables it otherwise.
 */
package com.synera.cards.client;

import android.text.Editable;
import android.text.TextWatcher;

final class TestCommentTextWatcher implements TextWatcher {
    final TestCommentActivity activity;

    TestCommentTextWatcher(TestCommentActivity activity) {
        this.activity = activity;
    }

    public void afterTextChanged(Editable arg0) {
        String comment = activity.commentEditText.getText().toString();
        // && binds before ||, so a picked image enables sending even when the text is empty.
        activity.sendButton.setEnabled(activity.commentEditText.getText() != null && comment.length() > 0 || activity.tempImagePath != null);
    }

    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
    }

    public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
    }
}
