/*
 * Text watcher that sends the full name text to the photo card editor after every edit. The before
 * and during callbacks do nothing.
 */
package com.synera.cards.client;

import android.text.Editable;
import android.text.TextWatcher;

final class PhotoCardTextWatcher implements TextWatcher {
    final PhotoCardEdit activity;

    PhotoCardTextWatcher(PhotoCardEdit activity) {
        this.activity = activity;
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    public void afterTextChanged(Editable s) {
        activity.updateName(s.toString());
    }
}
