/*
 * Click handler that opens the profile screen for the first user id returned by
 * QrCodeGenerator.getUserIds.
 */
package com.synera.cards.client;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import app.util.QrCodeGenerator;

final class ProfileOpenClickListener implements View.OnClickListener {
    final CardHomeActivity activity;

    ProfileOpenClickListener(CardHomeActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        Intent intent = new Intent(activity.activityRef, ProfileActivity.class);
        intent.putExtra("uid", QrCodeGenerator.getUserIds(activity.activityRef)[0]);
        // When the reference is an Activity, the profile is started for a result with request code
        // 100. Any other context just starts it, and no result comes back.
        if (activity.activityRef instanceof Activity) {
            ((Activity) activity.activityRef).startActivityForResult(intent, 100);
        } else {
            activity.activityRef.startActivity(intent);
        }
    }
}
