/*
 * Try-on screen that draws a product overlay image on the user's cached photo. The user can drag
 * and pinch-scale the overlay, switch products from a list, and share or save the composed result.
 * onCreate reads product, products and position from the extras, loads previewImage.jpg into the
 * person image and binds the current product's overlay, logo and name. It then installs a touch
 * listener on the output layout that feeds the scale and rotation detectors and drags the overlay.
 * The drag limits are derived from the person image's screen position and the current scale, which
 * scaleOverlay also updates. Sharing renders the output layout to a JPEG in the cache and offers
 * it in a chooser that also lists SaveActivity. A receiver registered in onResume finishes the
 * activity on the "finishlongtong" broadcast.
 */
package com.synera.cards.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.OrderAdapter2;
import app.config.ApiConfig;
import app.util.ContextUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.synera.cards.client.models.Order;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LongTryActivity extends BaseAppActivity implements OrderAdapter2.OnOrderSelectListener {

    private ImageView personImage;
    private ImageView overlayImage;
    private ImageView brandLogo;
    private ScaleGestureDetector scaleDetector;
    private RotationGestureDetector rotationDetector;
    private View labelView;
    private View outputLayout;
    private Bundle extras;
    private Order product;
    private ArrayList<Order> products;
    private RecyclerView productList;
    private int position;
    private TextView productNameView;
    /**
     * Stays 1 until onCreate sets it to 8dp in pixels; the drag bounds use it as a vertical
     * offset.
     */
    private int margin = 1;
    /**
     * Same object as this, kept for use inside the anonymous listeners.
     */
    private LongTryActivity self;

    /**
     * Pointer position within the output layout at ACTION_DOWN; each move is measured from here.
     */
    private float touchStartX;
    private float touchStartY;
    /**
     * Overlay view position at ACTION_DOWN; each move sets the overlay to this plus the clamped
     * offset.
     */
    private float overlayStartX;
    private float overlayStartY;
    /**
     * Pointer id that started the drag; ACTION_MOVE and ACTION_UP only act when the event's
     * pointer matches it.
     */
    private int activePointerId;

    /**
     * Tracks the primary pointer id; it is set to -1 on up or cancel and handed to the other
     * pointer on ACTION_POINTER_UP.
     */
    private int activePointer;
    private boolean dragging = false;

    /**
     * Screen coordinates of the person image, refreshed on every global layout; its x is the left
     * drag bound.
     */
    private int[] personLocation = new int[2];
    /**
     * Filled with the overlay's screen position at ACTION_DOWN.
     */
    int[] overlayLocation = new int[2];

    /**
     * Angle accumulated by rotateOverlay and passed straight to setRotation.
     */
    float rotation = 0.0f;
    /**
     * Midpoint of the first two pointers, updated on every multi-touch event.
     */
    float focusX;
    float focusY;

    private BroadcastReceiver finishReceiver;

    /**
     * Draws outputLayout into an ARGB_8888 bitmap the size of the view and saves it as
     * cache/images/image.jpg at quality 100, overwriting the previous share. It then exposes the
     * file through FileProvider and starts a chooser. If compress reports failure or an
     * IOException occurs, the method returns without showing anything.
     */
    public final void shareImage() {
        final PackageManager pm = self.getPackageManager();
        final Intent intent = new Intent(android.content.Intent.ACTION_SEND);

        // Render the output layout into a bitmap, using white where it has no background
        Bitmap bitmap = Bitmap.createBitmap(outputLayout.getWidth(), outputLayout.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Drawable background = outputLayout.getBackground();
        if (background != null) {
            background.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }
        outputLayout.draw(canvas);

        // mkdirs' result is ignored, so an existing folder is fine.
        final File folderPath = new File(self.getCacheDir(), "images");
        final String fname = folderPath + "/image.jpg";
        try {
            folderPath.mkdirs();
            FileOutputStream stream = new FileOutputStream(fname);
            boolean saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            stream.close();
            if (!saved) {
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        final File imagePath = new File(fname);
        // The authority must match a FileProvider declared in the manifest whose paths cover
        // cache/images; otherwise getUriForFile throws IllegalArgumentException.
        final Uri uri = FileProvider.getUriForFile(self, "com.synera.cards.client.provider", imagePath);
        intent.setAction(Intent.ACTION_SEND);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(uri, getContentResolver().getType(uri));
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // setType clears the data set above, so targets receive the image through EXTRA_STREAM.
        intent.setType("image/*");
        List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, 0);
        List<LabeledIntent> intentList = new ArrayList<>();

        for (int i = 0; i < resInfo.size(); i++) {
            // Repackage each share target in a LabeledIntent with its label
            ResolveInfo ri = resInfo.get(i);
            String packageName = ri.activityInfo.packageName;
            final Intent newintent = new Intent();
            newintent.setPackage(packageName);
            newintent.setAction(Intent.ACTION_SEND);
            newintent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            newintent.setDataAndType(uri, getContentResolver().getType(uri));
            newintent.putExtra(Intent.EXTRA_STREAM, uri);
            newintent.setType("image/*");
            CharSequence label = ri.loadLabel(pm);
            // Each entry keeps its package's label and icon resource, so it appears in the chooser
            // as that app.
            intentList.add(new LabeledIntent(newintent, packageName, label, ri.getIconResource()));
        }

        // The save entry carries the image URI and the current product's cardId, and is added last
        // with the label "Save".
        Intent saveActivity = new Intent(self, SaveActivity.class);
        saveActivity.putExtra("image_uri", uri);
        saveActivity.putExtra("card_id", product.cardId);
        intentList.add(new LabeledIntent(saveActivity, "com.synera.cards.client", "Save", R.drawable.ic_image_save));
        // The chooser shows the EXTRA_INITIAL_INTENTS entries ahead of its own resolved list.
        Intent openInChooser = Intent.createChooser(intent, "Share");
        LabeledIntent[] extraIntents = intentList.toArray(new LabeledIntent[intentList.size()]);

        openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
        startActivity(openInChooser);
    }

    @Override
    public final void onProductSelected(Order product) {
        this.product = product;
        bindProduct(product);
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_long_try);

        // 8dp expressed in pixels
        margin = Math.round(getResources().getDisplayMetrics().xdpi / 160.0f * 8.0f);
        Intent intent = getIntent();

        if (intent != null) {
            extras = intent.getExtras();
            if (extras != null) {
                product = (Order) extras.getSerializable("product");
                products = (ArrayList<Order>) extras.getSerializable("products");
                // Index of the current product within products; getInt yields 0 when the key is
                // absent.
                position = extras.getInt("position");
            }
        }

        self = this;
        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        personImage = (ImageView) findViewById(R.id.person_image);
        productNameView = (TextView) findViewById(R.id.product_name);

        // The accepted photo written by LongPreviewActivity's accept step.
        final File image = new File(getCacheDir() + "/previewImage.jpg");
        scaleDetector = new ScaleGestureDetector(this, new ScaleListener());
        rotationDetector = new RotationGestureDetector(new RotationCallback());
        labelView = findViewById(R.id.labelPreview);

        productList = (RecyclerView) findViewById(R.id.listproduct);
        // Passing this as the listener routes list selections back to onProductSelected.
        OrderAdapter2 productAdapter = new OrderAdapter2(this, products, position, this);
        productList.setAdapter(productAdapter);
        productList.scrollToPosition(position);
        findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From API 30 the permission check is skipped and sharing starts at once. Below
                // that, sharing needs the storage grant; if a rationale is due, a snackbar is
                // shown, otherwise the permission is requested under code 1247, which
                // onRequestPermissionsResult handles.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R || self.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    shareImage();
                } else if (shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    ContextUtils.showSettingsSnackbar(outputLayout, "For share image please enable storage permission", self);
                } else {
                    requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1247);
                }

            }
        });
        overlayStartX = 0;
        overlayStartY = 0;
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true);
        // Caches are off so a photo rewritten under the same file name is read again.
        Glide.with(this).applyDefaultRequestOptions(options).load(image).into(personImage);
        // The listener is never removed, so personLocation is refreshed after each layout pass
        // before later drags read it.
        personImage.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        personImage.getLocationOnScreen(personLocation);
                        Log.d("mymy", "test");
                    }
                });
        overlayImage = (ImageView) findViewById(R.id.overlay);
        brandLogo = (ImageView) findViewById(R.id.brand_logo);
        // Must run after overlayImage and brandLogo are looked up, because bindProduct loads into
        // them.
        bindProduct(product);
        this.outputLayout = findViewById(R.id.output_layout);
        this.outputLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                // Every event reaches both gesture detectors before the drag logic, so a pinch
                // rescales the overlay even during a drag.
                scaleDetector.onTouchEvent(event);
                rotationDetector.handleMotionEvent(event);

                // Averages pointers 0 and 1; for example (100,200) and (300,400) give a focus of
                // (200,300).
                if (event.getPointerCount() > 1) {
                    float x = event.getX(0);
                    float x1 = event.getX(1);
                    focusX = ((x1 + x) / 2);
                    float y = event.getY(0);
                    float y1 = event.getY(1);
                    focusY = ((y1 + y) / 2);
                }

                Log.d("action", "action:" + action);
                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        // Each new gesture hides the label preview; nothing in this class shows it
                        // again.
                        if (labelView != null)  {
                            labelView.setVisibility(View.GONE);
                        }
                        // A second ACTION_DOWN while dragging leaves the recorded start point
                        // unchanged.
                        if (!dragging) {
                            int pointerIndex = event.getActionIndex();
                            float x = event.getX();
                            float y = event.getY();
                            overlayImage.getLocationOnScreen(overlayLocation);
                            touchStartX = x;
                            touchStartY = y;
                            overlayStartX = overlayImage.getX();
                            overlayStartY = overlayImage.getY();
                            Log.d("action", "action:" + action + ";" + touchStartX + "," + touchStartY);
                            event.getPointerId(0);
                            activePointer = event.getPointerId(0);
                            dragging = true;
                            activePointerId = event.getPointerId(pointerIndex);
                        }

                    }
                    break;

                    case MotionEvent.ACTION_MOVE: {
                        int pointerIndex = event.getActionIndex();
                        // For ACTION_MOVE the action index is 0, so this compares the pointer at
                        // index 0 with the one that began the drag.
                        if (dragging && activePointerId == event.getPointerId(pointerIndex)) {
                            float x = event.getX();
                            float y = event.getY();
                            float xMovement = (x - touchStartX);
                            float yMovement = (y - touchStartY);
                            // Scaling happens about the pivot, so a scaled overlay spills (scale -
                            // 1) * size / 2 beyond its layout box on each side. For example, width
                            // 200 at scale 1.5 gives 50, so the overlay's x may not go below
                            // personLocation[0] + 50.
                            float xOverlaySize = (scale - 1) * overlayImage.getWidth() / 2;
                            float yOverlaySize = (scale - 1) * overlayImage.getHeight() / 2;
                            int overlayWidth = overlayImage.getWidth();
                            int overlayHeight = overlayImage.getHeight();
                            int personImageWidth = personImage.getWidth();
                            int personImageHeight = personImage.getHeight();
                            // With logoHeight 0 the top bound reduces to yOverlaySize + margin.
                            int logoHeight = 0;

                            if (overlayStartX + xMovement < personLocation[0] + xOverlaySize) {
                                xMovement = personLocation[0] - overlayStartX + xOverlaySize;

                            } else if (overlayStartX + xMovement + overlayWidth * scale > personLocation[0] + personImageWidth + xOverlaySize) {
                                xMovement = personLocation[0] + personImageWidth - overlayWidth * scale - overlayStartX + xOverlaySize;
                            }

                            // Example: at scale 1 with margin 16, the overlay's y is held at 16 or
                            // more.
                            if (overlayStartY + yMovement < logoHeight + yOverlaySize + margin) {
                                yMovement = -overlayStartY + logoHeight + yOverlaySize + margin;

                            } else if (overlayStartY + yMovement + overlayHeight * scale > personImageHeight + logoHeight + yOverlaySize + margin + overlayHeight * scale * 0.6) {
                                yMovement = personImageHeight - overlayStartY - overlayHeight * scale + logoHeight + yOverlaySize + margin + overlayHeight * scale * 0.6f;
                            }

                            // Positions are set from the start point plus the clamped offset, so a
                            // clamp on one move does not carry into the next.
                            overlayImage.setX(overlayStartX + xMovement);
                            overlayImage.setY(overlayStartY + yMovement);

                        }
                    }
                    break;

                    case MotionEvent.ACTION_UP: {
                        int pointerIndex = event.getActionIndex();
                        if (dragging && activePointerId == event.getPointerId(pointerIndex)) {
                            dragging = false;
                        }
                        // activePointer is cleared even when the lifted pointer was not the
                        // dragging one.
                        activePointer = -1;
                    }
                    break;

                    case MotionEvent.ACTION_CANCEL:
                        // A cancelled gesture ends any drag, whatever pointer it was on.
                        dragging = false;
                        activePointer = -1;
                        break;

                    case MotionEvent.ACTION_POINTER_UP: {
                        final int pointerIndex = event.getActionIndex();
                        final int pointerId = event.getPointerId(pointerIndex);

                        if (pointerId == activePointer) {
                            // The handover assumes two pointers: lifting index 0 hands over to
                            // index 1, and lifting any other index hands over to index 0.
                            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                            touchStartX = event.getX(pointerIndex);
                            touchStartY = event.getY(pointerIndex);
                            activePointer = event.getPointerId(newPointerIndex);
                        }
                        // Lifting the dragging pointer stops the drag; the remaining finger does
                        // not move the overlay until a new ACTION_DOWN.
                        if (dragging && activePointerId == event.getPointerId(pointerIndex)) {
                            dragging = false;
                        }
                    }

                    break;
                }

                return true;
            }
        });
    }

    final class RotationCallback extends RotationGestureDetector.SimpleRotationListener {
    }
    /**
     * Multiplied by each pinch factor with no limits; for example, factors 1.1 then 0.9 leave
     * 0.99. The drag bounds read it too.
     */
    private float scale = 1.0f;

    /**
     * Returning true from onScale tells the detector the event was consumed, so the next factor is
     * measured from this span.
     */
    final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            scaleOverlay(LongTryActivity.this, detector.getScaleFactor());
            return true;
        }


    }

    /**
     * Scales the overlay image by the given factor.
     */
    static void scaleOverlay(LongTryActivity activity, float factor) {
        // The view scales about its pivot, which is the centre unless rotateOverlay has set one.
        activity.scale *= factor;
        activity.overlayImage.setScaleX(activity.scale);
        activity.overlayImage.setScaleY(activity.scale);
    }

    /**
     * Rotates the overlay image around its centre by the given amount.
     */
    static void rotateOverlay(LongTryActivity activity, float radians) {
        activity.rotation += radians;
        // The pivot uses integer halves; for example, width 201 gives 100.
        activity.overlayImage.setPivotX(activity.overlayImage.getWidth() / 2);
        activity.overlayImage.setPivotY(activity.overlayImage.getHeight() / 2);
        activity.overlayImage.setRotation(activity.rotation);
    }

    /**
     * Loads the product's overlay and brand logo with caches off and shows its name; a null
     * product leaves all three unchanged. The try image size is 2 for density 2 or less, otherwise
     * ceil(density): 2.625 gives 3 and 3.5 gives 4. That size replaces the last path segment of
     * baseUrl + image_try, so a/b/img becomes a/b/3.
     */
    private void bindProduct(Order product) {
        RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true);
        float density = getResources().getDisplayMetrics().density;
        int trysize = 2;

        if (density > 2.0f) {
            trysize = (int) Math.ceil(density);
        }

        if (product != null) {
            String url = ApiConfig.baseUrl + product.image_try;
            url = url.substring(0, url.lastIndexOf('/')) + "/" + trysize;
            Glide.with(this).applyDefaultRequestOptions(options).load(url).into(overlayImage);
            productNameView.setText(product.product_name);
            String brandLogoUrl = ApiConfig.baseUrl + product.image_logo;
            Glide.with(this).applyDefaultRequestOptions(options).load(brandLogoUrl).into(brandLogo);
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.try_long_menu, menu);
        return true;
    }

    @Override
    public final void onDestroy() {
        // The null check covers the case where onResume never registered the receiver.
        if (finishReceiver != null) {
            unregisterReceiver(finishReceiver);
            finishReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.camera_retake:
                // Opens the camera with the same extras without finishing; this instance stays
                // until an accept in LongPreviewActivity broadcasts "finishlongtong".
                Intent intent = new Intent(this, LongCameraLegacyActivity.class);
                if (extras != null) {
                    intent.putExtras(extras);
                }
                startActivity(intent);
                return super.onOptionsItemSelected(item);
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result decides whether sharing goes ahead.
        if (requestCode == 1247) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                shareImage();
            } else {
                ContextUtils.showCustomToast(self, "For share image please enable storage permission");
            }
        }
    }

    @Override
    protected final void onResume() {
        super.onResume();
        // The receiver is registered once and unregistered only in onDestroy. It therefore stays
        // active while the activity is paused, so an accept on the preview screen can finish this
        // instance in the background.
        if (this.finishReceiver != null) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("finishlongtong");
        this.finishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                String action = intent.getAction();

                if (action.contentEquals("finishlongtong")) {
                    finish();
                }
            }
        };
        registerReceiver(finishReceiver, filter);
    }
}
