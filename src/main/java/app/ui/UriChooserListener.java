/*
 * Dialog button handler for HomeFeedFragment that opens the fragment's pendingUri in a system
 * chooser titled "View", then closes the dialog.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class UriChooserListener implements DialogInterface.OnClickListener {
    final HomeFeedFragment fragment;

    UriChooserListener(HomeFeedFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        HomeFeedFragment homeFeedFragment = this.fragment;
        // pendingUri is read when the button is pressed, not when the listener is built.
        homeFeedFragment.startActivity(Intent.createChooser(new Intent("android.intent.action.VIEW", homeFeedFragment.pendingUri), "View"));
        dialogInterface.dismiss();
    }
}
