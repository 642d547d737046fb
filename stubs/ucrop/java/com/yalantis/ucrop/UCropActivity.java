// Stand-in for uCrop's crop screen (com.yalantis:ucrop; see UCrop.java): shows the picture with a Crop button,
// which writes it, scaled down to the largest size asked for, to the destination in the asked format and quality.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.InputStream;
import java.io.OutputStream;

public class UCropActivity extends Activity {
    private Bitmap picture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try (InputStream in = getContentResolver().openInputStream(getIntent().getParcelableExtra(UCrop.EXTRA_INPUT_URI))) {
            picture = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            picture = null;
        }
        if (picture == null) {
            finish();
            return;
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        ImageView image = new ImageView(this);
        image.setImageBitmap(picture);
        Button crop = new Button(this);
        crop.setText("Crop");
        crop.setOnClickListener(v -> crop());
        layout.addView(crop);
        layout.addView(image);
        setContentView(layout);
    }

    private void crop() {
        Intent request = getIntent();
        int maxWidth = request.getIntExtra(UCrop.EXTRA_MAX_WIDTH, picture.getWidth());
        int maxHeight = request.getIntExtra(UCrop.EXTRA_MAX_HEIGHT, picture.getHeight());
        float scale = Math.min(1f, Math.min(maxWidth / (float) picture.getWidth(), maxHeight / (float) picture.getHeight()));
        Bitmap result = Bitmap.createScaledBitmap(picture, Math.max(1, Math.round(picture.getWidth() * scale)),
                Math.max(1, Math.round(picture.getHeight() * scale)), true);
        Uri output = request.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        Bitmap.CompressFormat format = Bitmap.CompressFormat.valueOf(
                request.getStringExtra(UCrop.EXTRA_FORMAT) != null ? request.getStringExtra(UCrop.EXTRA_FORMAT) : "JPEG");
        try (OutputStream out = getContentResolver().openOutputStream(output)) {
            result.compress(format, request.getIntExtra(UCrop.EXTRA_QUALITY, 90), out);
            setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        } catch (Exception e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
