/*
 * Snackbar callback used on the rationale path from API level Q on; any dismissal of the bar,
 * including after the settings action, finishes the pick activity without setting a result.
 */
package com.synera.imagepickercropper;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

final class RationaleDismissCallback extends BaseTransientBottomBar.BaseCallback {
    final PickActivity activity;

    RationaleDismissCallback(PickActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismissed(Object transientBottomBar, int event) {
        super.onDismissed((Snackbar)transientBottomBar, event);
        activity.finish();
    }
}
