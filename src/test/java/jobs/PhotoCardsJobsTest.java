package jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.database.Cursor;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Spinner;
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
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.services.CardSyncAdapterService;
import com.synera.cards.client.view.DragAndSwipeListView;
import com.synera.imagepickercropper.PickActivity;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The image picker and personal photo cards. */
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
        UCropActivity cropScreen = Robolectric.buildActivity(UCropActivity.class, crop.intent).setup().get();
        button(cropScreen.getWindow().getDecorView(), "Crop").performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cropScreen).getResultCode());
        shadowOf(pick).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropScreen).getResultIntent());
        assertTrue(pick.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        File cropped = new File(shadowOf(pick).getResultIntent().getData().getPath());
        assertTrue(cropped.getName().endsWith(".jpg") && cropped.length() > 0);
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

    /** The visible button labelled text under root, or null. */
    static View button(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof android.widget.Button && text.contentEquals(((android.widget.Button) root).getText())) return root;
        if (root instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                View v = button(((android.view.ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        return null;
    }

    private Account signedIn() throws Exception {
        Backend.signIn();
        return AccountManager.get(app).getAccountsByType(app.getString(R.string.account_type))[0];
    }

    /** A photo as the picker hands it back (a cropped file in the cache), 100 * n bytes long so each is told apart. */
    private File photo(int n) throws Exception {
        File f = new File(app.getCacheDir(), "crop" + n + ".jpg");
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(new byte[100 * n]);
        }
        return f;
    }

    /** The card list's "New photo card" menu entry: the PhotoCardEdit request it starts for the new card. */
    private Intent newPhotoCard() {
        MycardsActivity cards = Robolectric.buildActivity(MycardsActivity.class).setup().get();
        shadowOf(cards).clickMenuItem(R.id.action_new_photo_card);
        Intent open;
        do open = shadowOf(cards).getNextStartedActivity(); while (!open.getComponent().getClassName().endsWith("PhotoCardEdit"));
        return open;
    }

    /** A photo card with two photos, the second its cover, uploaded by a sync (the signed-in user's); returns its server id. */
    static String uploadedPhotoCard(Application app, Account account) throws Exception {
        PhotoCardsJobsTest t = new PhotoCardsJobsTest();
        t.app = app;
        app.util.CardImageStore store = new app.util.CardImageStore(app, t.newPhotoCard().getStringExtra("card_id"));
        store.addPhoto(t.photo(1).getPath());
        store.addPhoto(t.photo(2).getPath());
        store.setDefaultPhoto(2);
        CardSyncAdapterService.performSync(app, account);
        return t.rows(CardProvider.CARDS_URI, "P%", "card_id").get(0);
    }

    /** The card's rows not deleted, the columns asked joined by commas; photos in img_order. */
    private List<String> rows(android.net.Uri uri, String cardId, String... cols) {
        List<String> out = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(uri, cols, "card_id like ? and status not like 'D%'", new String[]{cardId},
                uri == CardProvider.IMAGES_REAL_URI ? "img_order" : null)) {
            while (c.moveToNext()) {
                StringBuilder b = new StringBuilder();
                for (int i = 0; i < cols.length; i++) b.append(i > 0 ? "," : "").append(c.getString(i));
                out.add(b.toString());
            }
        }
        return out;
    }

    private void pickResult(PhotoCardEdit edit, int n) throws Exception {
        IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(PickActivity.class.getName(), pick.intent.getComponent().getClassName());
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo(n))));
    }

    @Test
    @Config(qualifiers = "w360dp-h2000dp")
    public void newPhotoCardGetsNamePhotosReorderRemoveUndoAndIsUploadedByTheNextSync() throws Exception {
        Account account = signedIn();
        CardSyncAdapterService.performSync(app, account); // categories
        Intent open = newPhotoCard();
        String tmp = open.getStringExtra("card_id");
        ActivityController<PhotoCardEdit> c = Robolectric.buildActivity(PhotoCardEdit.class, open).setup();
        PhotoCardEdit edit = c.get();
        pickResult(edit, 1); // an empty card opens the picker at once
        for (int n = 2; n <= 3; n++) {
            shadowOf(edit).clickMenuItem(R.id.action_add_photo);
            pickResult(edit, n);
        }
        ((EditText) edit.findViewById(R.id.photocard_name)).setText("Holiday");
        Spinner category = edit.findViewById(R.id.photocard_type);
        category.setSelection(2);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DragAndSwipeListView list = edit.findViewById(R.id.lv_images);
        list.moveItem(2, 0);
        assertEquals(List.of("300", "100", "200"), sizes(tmp));
        list.slideOut(1, true);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(List.of("300", "200"), sizes(tmp));
        list.undo();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(List.of("300", "100", "200"), sizes(tmp));
        list.slideOut(2, true);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(List.of("300", "100"), sizes(tmp));
        edit.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(edit.isFinishing());
        c.pause().stop().destroy();

        CardSyncAdapterService.performSync(app, account);
        assertEquals(List.of(), rows(CardProvider.CARDS_URI, tmp, "name"));
        List<String> card = rows(CardProvider.CARDS_URI, "P%", "card_id", "name", "category", "card_type");
        assertEquals(1, card.size());
        assertTrue(card.get(0), card.get(0).matches("P\\d+,Holiday,Shopping,1"));
        List<String> uploaded = new ArrayList<>(); // the photos as the server serves them back, in the card's order
        for (String u : rows(CardProvider.IMAGES_REAL_URI, card.get(0).split(",")[0], "img_url"))
            try (java.io.InputStream in = new java.net.URL(u).openStream()) {
                uploaded.add(String.valueOf(in.readAllBytes().length));
            }
        assertEquals(List.of("300", "100"), uploaded);
    }

    /** The photos' file sizes in list order. */
    private List<String> sizes(String cardId) {
        List<String> out = new ArrayList<>();
        for (String u : rows(CardProvider.IMAGES_REAL_URI, cardId, "img_url")) out.add(String.valueOf(new File(u).length()));
        return out;
    }

    @Test
    public void deletePhotoCardFromItsHomeRemovesItHereAndOnTheServer() throws Exception {
        Account account = signedIn();
        String id = uploadedPhotoCard(app, account);
        CardHomeActivity home = Robolectric.buildActivity(CardHomeActivity.class, new Intent().putExtra("card_id", id)).setup().get();
        shadowOf(home).clickMenuItem(R.id.action_edit);
        IntentForResult open = shadowOf(home).getNextStartedActivityForResult();
        PhotoCardEdit edit = Robolectric.buildActivity(PhotoCardEdit.class, open.intent).setup().get();
        shadowOf(edit).clickMenuItem(R.id.action_remove_card);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Backend.await(edit::isFinishing);
        assertEquals(List.of(), rows(CardProvider.CARDS_URI, id, "card_id"));
        shadowOf(home).receiveResult(open.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertTrue(home.isFinishing());
        CardSyncAdapterService.performSync(app, account);
        assertEquals(List.of(), rows(CardProvider.CARDS_URI, "P%", "card_id"));
    }

    @Test
    public void newPhotoCardLeftWithoutPhotosOrDiscardedLeavesNoCard() throws Exception {
        Intent open = newPhotoCard();
        PhotoCardEdit edit = Robolectric.buildActivity(PhotoCardEdit.class, open).setup().get();
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        edit.onBackPressed();
        assertTrue(shadowOf(edit).getResultIntent().getBooleanExtra("finish", false));
        assertEquals(List.of(), rows(CardProvider.CARDS_URI, open.getStringExtra("card_id"), "card_id"));

        open = newPhotoCard();
        edit = Robolectric.buildActivity(PhotoCardEdit.class, open).setup().get();
        pickResult(edit, 1);
        edit.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); // Discard
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shadowOf(edit).getResultIntent().getBooleanExtra("finish", false));
        assertEquals(List.of(), rows(CardProvider.CARDS_URI, open.getStringExtra("card_id"), "card_id"));
        assertEquals(List.of(), rows(CardProvider.IMAGES_REAL_URI, open.getStringExtra("card_id"), "img_url"));
    }
}
