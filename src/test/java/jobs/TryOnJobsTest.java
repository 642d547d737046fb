package jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.test.core.app.ApplicationProvider;

import app.task.OrderSearchTask;
import app.testing.Backend;
import app.testing.Screen;

import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Flash;
import com.synera.cards.client.*;
import com.synera.cards.client.models.Order;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Virtual try-on of a shop product (route → camera/preview → try-on: scale, share, save, retake). */
@RunWith(RobolectricTestRunner.class)
public class TryOnJobsTest {
    private Application app;
    private Intent route;

    @Before
    public void setUp() throws Exception {
        Backend.pointApp();
        // FileProvider keeps each authority's roots in a static map; every test has its own data folder.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        app = ApplicationProvider.getApplicationContext();
        // The shop looks the try-on product up, then opens the route screen with it (ShopHomeFragment.onOrderFound).
        new OrderSearchTask(app, (order, list, i) -> {
            Bundle b = new Bundle();
            b.putSerializable("product", order);
            b.putSerializable("products", list);
            b.putInt("position", i);
            route = new Intent(app, LongRouteActivity.class).putExtras(b);
        }, "OL2", "304").execute(0);
        Backend.await(() -> route != null);
    }

    /** A picture where the camera would have written one. */
    private File picture(String name) throws Exception {
        File f = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    private static Intent next(android.app.Activity a, Class<?> c) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull(i);
        assertEquals(c.getName(), i.getComponent().getClassName());
        return i;
    }

    private static void touch(View v, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[n];
        for (int k = 0; k < n; k++) {
            p[k] = new MotionEvent.PointerProperties();
            p[k].id = k;
            c[k] = new MotionEvent.PointerCoords();
            c[k].x = xy[2 * k];
            c[k].y = xy[2 * k + 1];
            c[k].pressure = 1;
            c[k].size = 1;
        }
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void tryOnProductOverCachedPhotoScalesSharesAndSaves() throws Exception {
        picture("previewImage.jpg");
        LongRouteActivity r = Robolectric.buildActivity(LongRouteActivity.class, route).setup().get();
        Intent open = next(r, LongTryActivity.class);
        assertTrue(r.isFinishing());
        LongTryActivity t = Robolectric.buildActivity(LongTryActivity.class, open).setup().get();
        assertTrue(Screen.texts(t).toString(), Screen.texts(t).contains("Fountain Pen"));
        ImageView overlay = t.findViewById(R.id.overlay);
        Backend.await(() -> overlay.getDrawable() != null);
        View out = t.findViewById(R.id.output_layout);
        touch(out, MotionEvent.ACTION_DOWN, 100, 100);
        touch(out, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 200);
        for (int k = 1; k <= 5; k++) touch(out, MotionEvent.ACTION_MOVE, 100 - 20 * k, 100 - 20 * k, 200 + 20 * k, 200 + 20 * k);
        assertTrue("pinch scales up: " + overlay.getScaleX(), overlay.getScaleX() > 1.5f);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        t.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(t).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent save = null;
        for (Parcelable p : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))
            if (SaveActivity.class.getName().equals(((Intent) p).getComponent() == null ? null : ((Intent) p).getComponent().getClassName())) save = (Intent) p;
        assertNotNull(save);
        assertTrue(Robolectric.buildActivity(SaveActivity.class, save).setup().get().isFinishing());
        assertEquals(app.getString(R.string.tryon_saved), ShadowToast.getTextOfLatestToast());
        try (android.database.Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(1, c.getCount()); // the composed picture is in the photos
        }
    }

    @Test
    public void retakeOpensCameraAndAcceptedPictureReplacesPhotoAndOldTryOn() throws Exception {
        File accepted = picture("previewImage.jpg");
        long before = accepted.length();
        LongTryActivity old = Robolectric.buildActivity(LongTryActivity.class, next(Robolectric.buildActivity(LongRouteActivity.class, route).setup().get(), LongTryActivity.class)).setup().get();
        shadowOf(old).clickMenuItem(R.id.camera_retake);
        Intent camera = next(old, LongCameraLegacyActivity.class);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        org.robolectric.android.controller.ActivityController<LongCameraLegacyActivity> cameraScreen = Robolectric.buildActivity(LongCameraLegacyActivity.class, camera).setup();
        LongCameraLegacyActivity cam = cameraScreen.pause().resume().get();
        assertEquals(2, shadowOf(app).getReceiversForIntent(new Intent("finishlongtong")).size()); // the old try-on and this camera, once each
        assertTrue(Screen.texts(cam).toString(), Screen.texts(cam).contains("[Take photo]"));
        CameraView view = cam.findViewById(R.id.preview);
        assertEquals(Facing.FRONT, view.getFacing());
        cam.findViewById(R.id.swapcamera).performClick();
        assertEquals(Facing.BACK, view.getFacing());
        shadowOf(cam).clickMenuItem(android.R.id.home); // the flash icon in the toolbar
        assertEquals(Flash.TORCH, view.getFlash());
        // The camera is a device: its picture is the file onPictureTaken writes, then the preview opens with the same extras.
        Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(new File(app.getCacheDir(), "previewImagetmp.jpg")));
        LongPreviewActivity preview = Robolectric.buildActivity(LongPreviewActivity.class, new Intent(app, LongPreviewActivity.class).putExtras(camera)).setup().get();
        preview.findViewById(R.id.use).performClick();
        Intent again = next(preview, LongTryActivity.class);
        assertEquals("Fountain Pen", ((Order) again.getSerializableExtra("product")).product_name);
        Backend.await(() -> old.isFinishing() && cam.isFinishing());
        assertNotEquals(before, accepted.length());
        cameraScreen.pause().stop().destroy();
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent("finishlongtong")).size());
    }

    @Test
    public void withoutPhotoRouteOpensCameraAndPreviewRetakeKeepsNoCapture() throws Exception {
        LongRouteActivity r = Robolectric.buildActivity(LongRouteActivity.class, route).setup().get();
        Intent camera = next(r, LongCameraLegacyActivity.class);
        File tmp = picture("previewImagetmp.jpg");
        LongPreviewActivity preview = Robolectric.buildActivity(LongPreviewActivity.class, new Intent(app, LongPreviewActivity.class).putExtras(camera)).setup().get();
        preview.findViewById(R.id.retake).performClick();
        assertTrue(preview.isFinishing());
        assertFalse(tmp.exists());
        assertFalse(new File(app.getCacheDir(), "previewImage.jpg").exists());
        assertNull(shadowOf(preview).getNextStartedActivity());
    }

    @Test
    public void shareWithoutStoragePermissionOpensTheChooserAndAnInterruptedRequestOnlyTells() throws Exception {
        picture("previewImage.jpg");
        LongTryActivity t = Robolectric.buildActivity(LongTryActivity.class, new Intent(app, LongTryActivity.class).putExtras(route)).setup().get();
        t.findViewById(R.id.btn_share).performClick();
        assertNull(shadowOf(t).getLastRequestedPermission()); // the picture is an app cache file: no storage permission from Android 11
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(t).getNextStartedActivity().getAction());
        t.onRequestPermissionsResult(1247, new String[0], new int[0]); // a request cut short has no results
        t.onRequestPermissionsResult(1247, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(t).getNextStartedActivity());
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
