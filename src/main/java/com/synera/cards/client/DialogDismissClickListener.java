/*
 * Dialog button handler that only dismisses the dialog, for any button pressed.
 */
package com.synera.cards.client;

import android.content.DialogInterface;

final class DialogDismissClickListener implements DialogInterface.OnClickListener {
    DialogDismissClickListener() {
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
