/*
 * Dialog click listener that does nothing, so a button given it only dismisses the dialog.
 */
package com.synera.cards.client;

import android.content.DialogInterface;

final class NoOpClickListener implements DialogInterface.OnClickListener {
    NoOpClickListener() {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
