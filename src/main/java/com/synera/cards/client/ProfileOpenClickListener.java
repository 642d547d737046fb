package com.synera.cards.client;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import app.qr.QrCodeGenerator;

final class ProfileOpenClickListener implements View.OnClickListener {
    final CardHomeActivity activity;

    ProfileOpenClickListener(CardHomeActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        // Opens the profile for the first user id; request code 100 is used only when the context
        // is an Activity.
        Intent intent = new Intent(CardHomeActivity.resolveContext(activity), ProfileActivity.class);
        intent.putExtra("uid", QrCodeGenerator.getUserIds(CardHomeActivity.resolveContext(activity))[0]);
        if (CardHomeActivity.resolveContext(activity) instanceof Activity) {
            ((Activity) CardHomeActivity.resolveContext(activity)).startActivityForResult(intent, 100);
        } else {
            CardHomeActivity.resolveContext(activity).startActivity(intent);
        }
    }
}
