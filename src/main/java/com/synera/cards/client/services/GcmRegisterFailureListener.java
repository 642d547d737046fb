/*
 * Failure callback for the Firebase token request: it only logs, so no server registration is
 * attempted for that run.
 */
package com.synera.cards.client.services;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;

final class GcmRegisterFailureListener implements OnFailureListener {
    @Override
    public void onFailure(@NonNull Exception e) {
        Log.d("mymy gcm service", "fail");
    }
}
