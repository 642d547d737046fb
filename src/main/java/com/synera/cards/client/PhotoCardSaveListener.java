package com.synera.cards.client;

import android.content.DialogInterface;

final class PhotoCardSaveListener implements DialogInterface.OnClickListener {
    final PhotoCardEdit activity;

    PhotoCardSaveListener(PhotoCardEdit activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        // Items are saved first, then the static finish helper runs.
        activity.photoAdapter.saveItems();
        PhotoCardEdit.finishWithUntitledName(activity);
    }
}
