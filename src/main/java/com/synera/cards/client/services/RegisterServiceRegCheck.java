/*
 * Runnable that registers a push token with the push API through CardApi, using the owning
 * GcmRegisterService's service field as Context. It records success through ContextUtils only when
 * registerPush returns true.
 */
package com.synera.cards.client.services;

import android.util.Log;

import app.util.CardApi;
import app.util.ContextUtils;
import app.config.ApiConfig;

final class RegisterServiceRegCheck implements Runnable {
    final GcmRegisterService owner;
    final String regId;

    RegisterServiceRegCheck(GcmRegisterService service, String token) {
        owner = service;
        regId = token;
    }

    @Override
    public void run() {
        Log.d("mymy gcm service", "thread");

        try {
            String token = regId;

            Log.d("mymy gcm service ", "start check regid " + token);

            CardApi api = new CardApi(owner.service, ApiConfig.PUSH_API);
            // Null tokens are skipped. Exceptions are printed and swallowed, so a failed call just
            // leaves registration unrecorded.
            if (token != null) {
                if (api.registerPush(token)) {
                    Log.d("mymy gcm service ", "start check register  host success");
                    ContextUtils.setSuccessRegister(owner.service);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
