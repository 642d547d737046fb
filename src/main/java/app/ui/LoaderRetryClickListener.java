/*
 * Dialog button handler that starts loader 2 with a serial check for pendingTid and "-1"; it
 * shares id 2 with the "1" handler, and initLoader reuses an existing loader.
 */
package app.ui;

import android.content.DialogInterface;

final class LoaderRetryClickListener implements DialogInterface.OnClickListener {
    final PointsFragment fragment;

    LoaderRetryClickListener(PointsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.fragment.getLoaderManager().initLoader(2, null, this.fragment.new SerialCheckCallbacks(this.fragment.pendingTid, "-1"));
    }
}
