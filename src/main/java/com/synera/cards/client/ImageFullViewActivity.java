package com.synera.cards.client;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.res.ResourcesCompat;

import com.facebook.appevents.AppEventsLogger;
import com.github.chrisbanes.photoview.PhotoView;

import app.util.ContextUtils;
import app.util.ImageLoader;

/**
 * Single zoomable card image loaded from "cardurl". It offers share and save-to-gallery menu
 * actions and toggles fullscreen on tap.
 */
public class ImageFullViewActivity extends BaseAppActivity {

    public static final int DEFAULT_FLAG = 0;

    PhotoView photoView;
    String cardUrl = null, cardId = null;
    BroadcastReceiver receiver;

    /**
     * fullscreen holds the state to apply next, not the current one. It starts true, so the first
     * call hides the status bar, navigation and action bar. Each call then flips it.
     */
    static void toggleFullscreen(ImageFullViewActivity activity) {
        if (activity.fullscreen) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            View decorView = activity.getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            decorView.setSystemUiVisibility(uiOptions);
            activity.actionBar.hide();
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            activity.getWindow().getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            activity.actionBar.show();
        }
        activity.fullscreen = !activity.fullscreen;
    }

    @Override
    public final void onDestroy() {
        // receiver is only assigned in onResume, so it is still null if the activity is destroyed
        // before ever resuming.
        if (receiver != null) unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    protected final void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this.getApplication(), this.getString(R.string.facebook_adid));

        IntentFilter filter = new IntentFilter();
        filter.addAction(this.getString(R.string.action_logout));
        filter.addCategory(this.getString(R.string.account_authority));

        if (receiver != null) unregisterReceiver(receiver);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.contains(ImageFullViewActivity.this.getString(R.string.action_logout))) {
                    finish();
                }

            }
        };
        this.registerReceiver(receiver, filter);
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_singlefullimage);
        actionBar = getSupportActionBar();
        // Restored state takes priority over the intent. The saved URL is already rewritten, so
        // the "_original" replacement runs only on first creation. Applying it again would give
        // "card_original_original?time=5".
        if (savedInstanceState != null) {
            cardUrl = savedInstanceState.getString("cardurl");
            cardId = savedInstanceState.getString("cardid");
        } else {
            cardUrl = getIntent().getStringExtra("cardurl");
            cardId = getIntent().getStringExtra("cardid");
            if (cardUrl != null) {
                // Every "?time=" occurrence is rewritten, e.g. "card?time=5" becomes
                // "card_original?time=5".
                cardUrl = cardUrl.replace("?time=", "_original?time=");
            }
        }
        photoView = findViewById(R.id.imagefullview);


        // The loader is asked to cap the image at 1024 by 1024. The placeholder shows until
        // loading finishes.
        int maxWidth = 1024;
        int maxHeight = 1024;
        ImageLoader.getInstance(ImageFullViewActivity.this).loadWithPlaceholder(cardUrl, photoView, ResourcesCompat.getDrawable(getResources(), R.drawable.card_thumbnail_loading, null), maxWidth, maxHeight);



        photoView.setOnViewTapListener((view, x, y) -> toggleFullscreen(ImageFullViewActivity.this));
    }


    private boolean fullscreen = true;
    private ActionBar actionBar;

    @Override
    protected final void onSaveInstanceState(Bundle saveInstanceState) {
        // cardId is saved only together with cardUrl. With a null URL both are left out, and a
        // recreate reads null for both.
        if (cardUrl!=null){
            saveInstanceState.putString("cardurl", cardUrl);
            saveInstanceState.putString("cardid",cardId);
        }
        super.onSaveInstanceState(saveInstanceState);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photoview, menu);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.action_share_photo:
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // Only the URL is shared as plain text, not the image bytes.
                intent.putExtra(Intent.EXTRA_TEXT, cardUrl);
                startActivity(intent);
                return true;
            case R.id.action_save_photo:
                String savePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                if (checkSelfPermission(savePermission) == PackageManager.PERMISSION_GRANTED) {
                    try {
                        // Until the view holds a BitmapDrawable, e.g. while loading, the cast
                        // throws and the user is asked to retry.
                        Bitmap image = ((BitmapDrawable) photoView.getDrawable()).getBitmap();
                        ContextUtils.saveBitmapToGallery(ImageFullViewActivity.this, image, getString(R.string.save_image), cardId, getString(R.string.save_image), null);
                    } catch (ClassCastException e) {
                        ContextUtils.showCustomToast(this, "Please wait for image loaded and try again.");
                    }
                } else {
                    // After an earlier denial the user is pointed to settings instead of being
                    // asked again.
                    if (shouldShowRequestPermissionRationale(savePermission)) {
                        ContextUtils.showSettingsSnackbar(photoView, "For save image please enable storage permission", this);
                    } else {
                        // request code of the storage permission for saving the image
                        requestPermissions(new String[]{savePermission}, 1247);
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // This must match the request code passed to requestPermissions. On grant it runs the
            // same save as the menu action.
            case 1247: {
                // An empty grantResults means the request was interrupted and counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        Bitmap image = ((BitmapDrawable) photoView.getDrawable()).getBitmap();
                        ContextUtils.saveBitmapToGallery(ImageFullViewActivity.this, image, getString(R.string.save_image), cardId, getString(R.string.save_image), null);
                    } catch (ClassCastException e) {
                        ContextUtils.showCustomToast(this, "Please wait for image loaded and try again.");
                    }
                } else {
                    ContextUtils.showCustomToast(this, "For save image please enable storage permission");
                }
            }
        }
    }
}
