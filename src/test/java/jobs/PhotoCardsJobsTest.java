package jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import app.testing.Backend;
import app.testing.Screen;

import com.synera.cards.client.*;
import com.synera.imagepickercropper.PickActivity;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.FileOutputStream;

/** Issue 16: the image picker and personal photo cards. */
@RunWith(RobolectricTestRunner.class)
public class PhotoCardsJobsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        Backend.pointApp();
        app = ApplicationProvider.getApplicationContext();
    }

    /** A picture in the gallery: the file the gallery pick returns (camera capture can't run here). */
    private Uri galleryImage() throws Exception {
        File f = new File(app.getCacheDir(), "gallery.png");
        try (FileOutputStream o = new FileOutputStream(f)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        return Uri.fromFile(f);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pickFromGalleryCropsAndReturnsTheCroppedImage() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PickActivity pick = Robolectric.buildActivity(PickActivity.class).setup().get();
        IntentForResult chooser = shadowOf(pick).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(pick).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(galleryImage()));
        IntentForResult crop = shadowOf(pick).getNextStartedActivityForResult();
        assertEquals(UCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertTrue(new File(app.getCacheDir(), "tmp_crop.jpg").length() > 0);
        Uri out = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        shadowOf(pick).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, out));
        assertTrue(pick.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        assertEquals(out, shadowOf(pick).getResultIntent().getData());
    }

    @Test
    public void pickWithCameraPermissionDeniedOffersAppSettings() throws Exception {
        PickActivity pick = Robolectric.buildActivity(PickActivity.class).setup().get();
        assertEquals(11005, shadowOf(pick).getLastRequestedPermission().requestCode);
        pick.onRequestPermissionsResult(11005, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View action = pick.findViewById(com.google.android.material.R.id.snackbar_action);
        assertNotNull(Screen.texts(pick).toString(), action);
        action.performClick();
        Intent settings = shadowOf(pick).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getData().toString());
    }
}
