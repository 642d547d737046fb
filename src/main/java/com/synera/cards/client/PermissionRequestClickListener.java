/*
 * Click handler that requests the given permissions for the activity with request code 2. The
 * result arrives in that activity's permission result callback with the same code.
 */
package com.synera.cards.client;

import android.app.Activity;
import android.view.View;

import androidx.core.app.ActivityCompat;

final class PermissionRequestClickListener implements View.OnClickListener {
    final Activity activity;
    final String[] permissions;

    PermissionRequestClickListener(Activity activity, String[] permissions) {
        this.activity = activity;
        this.permissions = permissions;
    }

    public void onClick(View v) {
        ActivityCompat.requestPermissions(activity, this.permissions, 2);
    }
}
