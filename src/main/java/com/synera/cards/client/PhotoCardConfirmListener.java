/*
 * Dialog button handler that calls the photo card editor's static discard step for the temporary
 * card, whichever button was pressed.
 */
package com.synera.cards.client;

import android.content.DialogInterface;

final class PhotoCardConfirmListener implements DialogInterface.OnClickListener {
    final PhotoCardEdit activity;

    PhotoCardConfirmListener(PhotoCardEdit activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        PhotoCardEdit.discardTempCard(activity);
    }
}
