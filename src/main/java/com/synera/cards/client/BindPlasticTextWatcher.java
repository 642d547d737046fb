/*
 * Enables the bind button as soon as the plastic input holds any text. When the input is emptied,
 * it disables the button only if the activity is not yet bound. Only onTextChanged acts, and it
 * reads the activity's fields rather than the passed text.
 */
package com.synera.cards.client;

import android.text.Editable;
import android.text.TextWatcher;

final class BindPlasticTextWatcher implements TextWatcher {
    final BindPlasticActivity activity;

    BindPlasticTextWatcher(BindPlasticActivity activity) {
        this.activity = activity;
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (activity.plasticInput.length() > 0) {
            activity.bindButton.setEnabled(true);
        } else if (!activity.bound) {
            activity.bindButton.setEnabled(false);
        }
    }
}
