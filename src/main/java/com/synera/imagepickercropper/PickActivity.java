/*
 * Lets the user take a photo or choose an image, shrinks it, and passes it through the UCrop
 * cropper, returning the cropped file's URI as the activity result. onCreate checks permissions
 * and either requests them, shows a settings snackbar, or opens a chooser that mixes a gallery
 * pick with each camera app. The chooser result arrives under 11002, where the image is scaled to
 * at most 2048 px and written to a cache file that startCrop hands to UCrop. cameraUri is kept in
 * saved state so a recreated activity can still find the photo.
 */
package com.synera.imagepickercropper;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.synera.cards.client.R;
import com.yalantis.ucrop.UCrop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PickActivity extends AppCompatActivity {

    /**
     * Used as the flags for queryIntentActivities, so the camera query adds no extra match flags.
     */
    public static final int DEFAULT_FLAG = 0;

    private View mainView;
    /**
     * Content URI the camera app writes to; set before the chooser opens, replaced by a picked
     * image's URI, and saved across recreation.
     */
    private Uri cameraUri;

    /**
     * Shows a long snackbar whose SETTING action opens this app's settings screen; the passed
     * callback decides what happens on dismissal, and each callback given in this class finishes
     * the activity.
     */
    public static void showPermissionSnackbar(View view, Context context, BaseTransientBottomBar.BaseCallback callback) {
        Snackbar.make(view, "Please allow permission", Snackbar.LENGTH_LONG)
                .setAction("SETTING", new OpenSettingsListener(context)).addCallback(callback).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("result", requestCode + ";" + resultCode + ";");
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Finishes in every case. A result is set only on success with non-null data.
            case UCrop.REQUEST_CROP:
                if (resultCode == RESULT_OK && data != null) {
                    // The URI of the cropped file, which is the output file named in startCrop,
                    // becomes the activity's result.
                    final Uri resultUri = UCrop.getOutput(data);
                    final Uri uri = data.getData();
                    final Intent intent = new Intent();
                    intent.setData(resultUri);
                    setResult(RESULT_OK, intent);
                }finish();
                break;
            // Chooser result: a gallery pick returns its URI in data, while a camera app that
            // wrote to EXTRA_OUTPUT may return no data, in which case cameraUri from
            // launchImageSource is used.
            case 11002:
                if (resultCode == RESULT_OK) {
                    final Uri uri = data != null ? data.getData() : null;
                    if (uri != null) {
                        cameraUri = uri;
                    }

                    if (cameraUri != null) {
                        try {
                            // The scaled copy must be written before startCrop, which reads that
                            // cache file; a decode or write failure finishes with no result.
                            saveScaledSource(this, cameraUri);
                            startCrop();
                        } catch (IOException e) {e.printStackTrace(); finish();}
                    } else finish();

                } else {finish();}
        }


    }

    /**
     * Decodes with ImageDecoder from API level P on and with BitmapFactory before it;
     * BitmapFactory signals failure with null, which becomes the IOException below.
     */
    private void saveScaledSource(final Context context, final Uri srcImageUri) throws IOException {
        Bitmap bitmap;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ImageDecoder.Source source = ImageDecoder.createSource(context.getContentResolver(), srcImageUri);
            bitmap = ImageDecoder.decodeBitmap(source);
        } else {
            try (InputStream in = context.getContentResolver().openInputStream(srcImageUri)) {
                bitmap = BitmapFactory.decodeStream(in);
            }
        }

        if (bitmap != null) {
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();

            final int maxSize = 2048;

            // Only images whose biggest side exceeds 2048 px shrink: 4000 by 3000 gives reducer
            // 0.512 and a 2048 by 1536 result, while 1500 by 1000 keeps its size.
            int biggestSide = Math.max(bitmapWidth, bitmapHeight);
            float reducer = 1;
            if (biggestSide > maxSize) {
                reducer = ((float) maxSize) / biggestSide;
            }

            int newWidth = Math.round(bitmapWidth * reducer);
            int newHeight = Math.round(bitmapHeight * reducer);

            Bitmap rotatedBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Re-encoded as JPEG at quality 75 and written over tmp_crop.jpg in the cache
            // directory, the fixed name startCrop reads.
            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos);
            byte[] b = baos.toByteArray();

            FileOutputStream fos = new FileOutputStream(new File(getCacheDir(), "tmp_crop.jpg"));
            try {
                fos.write(b);
                fos.flush();
            } finally {
                fos.close();
            }
            bitmap.recycle();
            rotatedBitmap.recycle();
        } else {
            throw new IOException("Could not decode image");
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeping cameraUri lets the result handler find the photo if the activity is recreated
        // while the camera app is open.
        if (cameraUri != null) {
            outState.putParcelable("cameraUri", cameraUri);
        }
    }

    /**
     * Opens UCrop on the scaled cache copy with free-form cropping, JPEG quality 75 and output of
     * at most 2048 by 2048, saved to a new cache file named by the current time; the outcome
     * returns through onActivityResult under UCrop.REQUEST_CROP.
     */
    private void startCrop() {
        final UCrop.Options options = new UCrop.Options();
        options.setFreeStyleCropEnabled(true);
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        options.setCompressionQuality(75);

        final File file = new File(getCacheDir(), System.currentTimeMillis() + ".jpg");

        final UCrop uCrop = UCrop.of(Uri.fromFile(new File(getCacheDir(), "tmp_crop.jpg")), Uri.fromFile(file));
        uCrop.withMaxResultSize(2048, 2048);
        uCrop.withOptions(options).start(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
        }

        mainView = findViewById(R.id.main);

        // Saved state means the chooser or cropper was already started, so the activity only takes
        // back cameraUri and waits for that result instead of asking again.
        if (savedInstanceState != null && savedInstanceState.containsKey("cameraUri")) {
            cameraUri = savedInstanceState.getParcelable("cameraUri");
            return;
        }

        // From API level Q on only the camera permission is requested; before that storage read
        // access is requested too, though the rationale check looks only at the camera. When a
        // rationale is due, the settings snackbar is shown instead of a request and the activity
        // ends when it is dismissed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) showPermissionSnackbar(mainView, PickActivity.this, new RationaleDismissCallback(PickActivity.this));
                else requestPermissions(new String[]{Manifest.permission.CAMERA}, 11005);
            } else {
                launchImageSource();
            }
        } else {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) showPermissionSnackbar(mainView, PickActivity.this, new PermissionDismissCallback(PickActivity.this));
                else requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, 11005);
            } else {
                launchImageSource();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 11005) {
            // One or two permissions may have been requested, depending on the SDK level
            boolean allGranted = grantResults.length > 0;
            // An empty result array, which arrives when the request is cut short, counts as
            // denied, and a single denial is enough: [GRANTED, DENIED] shows the snackbar, and the
            // activity finishes once it is dismissed.
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                }
            }
            if (allGranted) {
                launchImageSource();
            } else {
                showPermissionSnackbar(mainView, PickActivity.this, new BaseTransientBottomBar.BaseCallback() {
                    @Override
                    public void onDismissed(Object transientBottomBar, int event) {
                        super.onDismissed((Snackbar)transientBottomBar, event);
                        finish();
                    }
                });
            }
        }
    }

    /**
     * Builds and starts the chooser under 11002, with the gallery pick as the main intent and each
     * installed camera app added as a labeled initial intent.
     */
    public void launchImageSource() {
        final PackageManager packageManager = getPackageManager();
        final Intent selectIntent = new Intent(Intent.ACTION_PICK);
        selectIntent.setType("image/*");

        final Intent takeIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        String fileName = String.valueOf(System.currentTimeMillis()) + ".jpg";
        String absPath = new File(getExternalCacheDir(), fileName).getAbsolutePath();

        getApplicationContext().getPackageName();
        // The camera target is a FileProvider URI under this package's .provider authority for a
        // new, time-named file in the external cache; cameraUri must be set here so the result
        // handler can read the photo.
        cameraUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", new File(absPath));
        takeIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);

        List<ResolveInfo> resInfo = packageManager.queryIntentActivities(takeIntent, DEFAULT_FLAG);

        final List<Intent> intentList = new ArrayList<>();
        final Intent[] ts = new Intent[resInfo.size()];
        // Each camera app gets its own explicit intent with the shared output URI and its label
        // and icon; with no camera app the array is empty and only the pickers appear.
        for (int i = 0; i < resInfo.size(); i++) {
            final ResolveInfo resolveInfo = resInfo.get(i);
            final String packageName = resolveInfo.activityInfo.packageName;
            final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            intent.setComponent(new ComponentName(packageName, resolveInfo.activityInfo.name));
            final CharSequence seq = resolveInfo.loadLabel(packageManager);
            ts[i] = new LabeledIntent(intent, packageName, seq, resolveInfo.icon);
        }

        final Intent chooserIntent = Intent.createChooser(selectIntent, "Choose image from?");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, ts);
        startActivityForResult(chooserIntent, 11002);
    }
}
