/*
 * Snackbar callback that finishes the pick activity whenever the bar is dismissed, whatever the
 * dismiss reason, so a denied or declined permission prompt ends the flow.
 */
package com.synera.imagepickercropper;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

final class PermissionDismissCallback extends BaseTransientBottomBar.BaseCallback {
    final PickActivity activity;


    PermissionDismissCallback(PickActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismissed(Object transientBottomBar, int event) {
        super.onDismissed((Snackbar) transientBottomBar, event);
        activity.finish();
    }
}
