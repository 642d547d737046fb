/*
 * Runnable that sends one push token to the push API through CardApi and, only when registerPush
 * returns true, records a successful registration through ContextUtils, using the owning worker's
 * context field.
 */
package com.synera.cards.client.services;

import android.util.Log;

import app.util.CardApi;
import app.util.ContextUtils;
import app.config.ApiConfig;

final class BackWorkerRegCheck implements Runnable {
    final GcmBackWorker owner;
    final String regId;

    BackWorkerRegCheck(GcmBackWorker worker, String token) {
        owner = worker;
        regId = token;
    }

    @Override
    public void run() {
        Log.d("mymy gcm service", "thread");

        try {
            String token = regId;

            Log.d("mymy gcm service ", "start check regid " + token);

            CardApi api = new CardApi(owner.context, ApiConfig.PUSH_API);
            // A null token skips the server call. An exception is printed and swallowed. Either
            // way the registration flag is left as it was.
            if (token != null) {
                if (api.registerPush(token)) {
                    Log.d("mymy gcm service ", "start check register  host success");
                    ContextUtils.setSuccessRegister(owner.context);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
