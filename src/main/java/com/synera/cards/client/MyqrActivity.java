/*
 * Shows the user's referrer number and a 200-pixel QR code of "un:", the first user id, ":" and
 * the device UUID.
 */
package com.synera.cards.client;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.QrCodeGenerator;
import app.util.CardApi;

public class MyqrActivity extends BaseAppActivity {
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myqr);
        // The first user id must be a decimal integer, or Integer.valueOf throws
        // NumberFormatException.
        int cid = Integer.valueOf(QrCodeGenerator.getUserIds(this)[0]);
        // Zero-pads to eight digits; for example, 42 becomes "Referrer: 00000042".
        String my_id = String.format("Referrer: %08d", cid);
        ((TextView) findViewById(R.id.refererer)).setText(my_id);
        ((ImageView) findViewById(R.id.qr_image)).setImageBitmap(QrCodeGenerator.createQrBitmap(200, "un:" + QrCodeGenerator.getUserIds(this)[0] + ":" + CardApi.getDeviceUuid(this)));
    }
}
