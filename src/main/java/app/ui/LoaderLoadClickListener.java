/*
 * Dialog button handler that starts loader 2 with a serial check for the fragment's pendingTid and
 * "1"; LoaderManager.initLoader reuses a loader already existing under id 2.
 */
package app.ui;

import android.content.DialogInterface;

final class LoaderLoadClickListener implements DialogInterface.OnClickListener {
    final PointsFragment fragment;

    LoaderLoadClickListener(PointsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.fragment.getLoaderManager().initLoader(2, null, this.fragment.new SerialCheckCallbacks(this.fragment.pendingTid, "1"));
    }
}
