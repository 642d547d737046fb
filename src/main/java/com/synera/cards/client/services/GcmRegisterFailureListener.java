package com.synera.cards.client.services;

import android.util.Log;

import androidx.annotation.NonNull;

import tasks.FailureCallback;

final class GcmRegisterFailureListener implements FailureCallback {
    @Override
    public void onFailure(@NonNull Exception e) {
        Log.d("mymy gcm service", "fail");
    }
}
