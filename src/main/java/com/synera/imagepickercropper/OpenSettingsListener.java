/*
 * Click handler that opens the system details screen for this app, where the user can change its
 * permissions. The package URI uses the stored context's package name, and the same context starts
 * the settings activity.
 */
package com.synera.imagepickercropper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

final class OpenSettingsListener implements View.OnClickListener {
    final Context context;

    OpenSettingsListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        @SuppressLint("InlinedApi") final Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.fromParts("package", context.getPackageName(), null));
        context.startActivity(i);
    }
}
