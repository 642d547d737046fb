/*
 * Logs a failed FCM token request for GcmRegisterService and does nothing else.
 */
package com.synera.cards.client.services;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;

final class GcmRegisterServiceFailureListener implements OnFailureListener {
    @Override
    public void onFailure(@NonNull Exception e) {
        Log.d("mymy gcm service", "fail");
    }
}
