package com.synera.cards.client;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The "Save" entry of the try-on share chooser (LongTryActivity.shareImage): copies the composed
 * picture given as "image_uri" into the device's Pictures, tells the user, and closes.
 */
public class SaveActivity extends BaseAppActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri imageUri = getIntent().getParcelableExtra("image_uri");
        String cardId = getIntent().getStringExtra("card_id");
        if (imageUri != null && savePicture(imageUri, cardId) != null) {
            Toast.makeText(this, R.string.tryon_saved, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.tryon_save_failed, Toast.LENGTH_SHORT).show();
        }
        finish();
    }

    /**
     * Inserts a new JPEG into the media store (under Pictures/<app name>) and copies the picture's
     * bytes into it. Returns the new entry, or null when nothing could be written.
     */
    private Uri savePicture(Uri source, String cardId) {
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "tryon_" + cardId + "_" + System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + getString(R.string.app_name));
        }
        Uri target = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (target == null) {
            return null;
        }
        try (InputStream in = resolver.openInputStream(source);
             OutputStream out = resolver.openOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return target;
        } catch (IOException e) {
            resolver.delete(target, null, null);
            return null;
        }
    }
}
