package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class UriChooserListener implements DialogInterface.OnClickListener {
    final HomeFeedFragment f;

    UriChooserListener(HomeFeedFragment fragment) {
        this.f = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        HomeFeedFragment homeFeedFragment = this.f;
        // The URI is read from the fragment at click time, so pendingUri must be set before this
        // dialog shows.
        homeFeedFragment.startActivity(Intent.createChooser(new Intent("android.intent.action.VIEW", homeFeedFragment.pendingUri), "View"));
        dialogInterface.dismiss();
    }
}
