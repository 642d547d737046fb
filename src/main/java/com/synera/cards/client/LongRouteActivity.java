/*
 * Routes a try-on request: if an accepted photo previewImage.jpg exists in the cache dir it opens
 * LongTryActivity, otherwise LongCameraLegacyActivity to take one. It forwards all extras and
 * finishes so it does not stay on the back stack.
 */
package com.synera.cards.client;

import android.content.Intent;
import android.os.Bundle;

import com.synera.cards.client.models.Order;

import java.io.File;

public class LongRouteActivity extends BaseAppActivity {
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = null;
        final File image = new File(getCacheDir() + "/previewImage.jpg");
        Bundle extras = getIntent().getExtras();
        if (image.exists()) {
            intent = new Intent(this, LongTryActivity.class);
        }else{
            intent = new Intent(this, LongCameraLegacyActivity.class);
        }

        // The launching intent must carry extras, since they are read here and forwarded on the
        // next line.
        Order product = (Order)extras.getSerializable("product");
        intent.putExtras(extras);
        startActivity(intent);
        finish();
    }
}
