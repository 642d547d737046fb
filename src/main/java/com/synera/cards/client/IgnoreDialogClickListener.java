package com.synera.cards.client;

import android.content.DialogInterface;

final class IgnoreDialogClickListener implements DialogInterface.OnClickListener {
    IgnoreDialogClickListener() {
    }

    /**
     * The click is ignored; the dialog decides whether it closes.
     */
    public void onClick(DialogInterface dialog, int which) {
    }
}
