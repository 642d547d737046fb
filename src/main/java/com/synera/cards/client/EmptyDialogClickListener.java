/*
 * Dialog button handler with an empty body, so a click on any button performs no action here.
 */
package com.synera.cards.client;

import android.content.DialogInterface;

final class EmptyDialogClickListener implements DialogInterface.OnClickListener {
    EmptyDialogClickListener() {
    }

    public void onClick(DialogInterface dialog, int which) {
    }
}
