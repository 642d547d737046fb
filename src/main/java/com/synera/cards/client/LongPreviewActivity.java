/*
 * Shows the cached photo previewImagetmp.jpg so the user can accept or discard it before the
 * try-on screen. onCreate loads that file into the preview image with Glide's memory and disk
 * caches turned off, so a file rewritten under the same name is read again instead of coming from
 * a cached bitmap. It also keeps the launching intent's extras. Accepting copies the temp file to
 * previewImage.jpg, broadcasts the "finishlongtong" action, starts LongTryActivity with the same
 * extras and finishes. Retaking deletes the temp file and finishes.
 */
package com.synera.cards.client;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class LongPreviewActivity extends BaseAppActivity {
    /**
     * Holds this activity so the anonymous click listener can send the broadcast and build the
     * next intent from it.
     */
    private LongPreviewActivity hostActivity;
    /**
     * Stays null when there is no launching intent or it has no extras; nothing is then forwarded
     * to LongTryActivity.
     */
    private Bundle extras;

    public static final int DEFAULT_CODE = 0;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostActivity = this;
        setContentView(R.layout.activity_long_preview);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        ImageView img = (ImageView) findViewById(R.id.preview_image);

        final File image = new File(getCacheDir() + "/previewImagetmp.jpg");
        Intent intent = getIntent();

        if (intent != null) {
            extras = intent.getExtras();
        }
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true);
        Glide.with(this).applyDefaultRequestOptions(options).load(image).into(img);

        findViewById(R.id.use).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the accepted photo byte for byte with FileChannel.transferTo, from
                // position 0 for the source's full size. An IOException is only printed, and the
                // flow still goes on to the broadcast and LongTryActivity.
                File imagePreview = new File(getCacheDir() + "/previewImagetmp.jpg");
                File imageOut = new File(getCacheDir() + "/previewImage.jpg");
                FileInputStream inputStream = null;
                FileOutputStream fileOutputStream = null;
                try {
                    inputStream = new FileInputStream(imagePreview);
                    fileOutputStream = new FileOutputStream(imageOut);
                    FileChannel src = inputStream.getChannel();
                    FileChannel dest = fileOutputStream.getChannel();
                    src.transferTo(0L, src.size(), dest);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Runs whether or not either stream opened; closeQuietly skips the null left
                    // behind when a constructor threw.
                    closeQuietly(inputStream);
                    closeQuietly(fileOutputStream);
                }

                final Intent finishIntent = new Intent();
                // LongTryActivity registers for this action in onResume and finishes on it, so an
                // instance still running behind this screen closes before the new one is started
                // below.
                finishIntent.setAction("finishlongtong");
                hostActivity.sendBroadcast(finishIntent);

                Intent intent = new Intent(hostActivity, LongTryActivity.class);

                if (extras != null) {
                    intent.putExtras(extras);
                }

                startActivity(intent);
                finish();
            }
        });

        findViewById(R.id.retake).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File imagePreviewTmp = new File(getCacheDir() + "/previewImagetmp.jpg");
                // The delete result is ignored, so a missing temp file is not an error.
                imagePreviewTmp.delete();
                finish();
            }
        });
    }

    /**
     * Closes a stream without throwing: null is a no-op, and a failed close is only printed.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
