package com.synera.cards.client;

import android.content.DialogInterface;

final class PhotoCardSaveListener implements DialogInterface.OnClickListener {
    final PhotoCardEdit activity;

    PhotoCardSaveListener(PhotoCardEdit activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        // The card is marked for upload first, then the static finish helper runs.
        activity.photoAdapter.markCardUpdatedWithFlag();
        PhotoCardEdit.finishWithUntitledName(activity);
    }
}
