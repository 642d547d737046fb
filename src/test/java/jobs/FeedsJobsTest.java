package jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.test.core.app.ApplicationProvider;

import app.config.ApiConfig;
import app.testing.Backend;
import app.testing.Screen;
import app.util.CardApi;

import com.synera.cards.client.*;
import com.synera.cards.client.newhome.HelpdeskList;
import com.synera.cards.client.providers.CardProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;

/** A card's feed, a post's comments, helpdesk chat, news, full-screen images. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class FeedsJobsTest {
    private static final String AUTUMN = "Our autumn menu is here: try the pumpkin latte!";
    private Application app;

    @Before
    public void setUp() throws Exception {
        Backend.pointApp();
        app = ApplicationProvider.getApplicationContext();
        Backend.signInAndSync();
    }

    static View row(View v, int id) {
        while (v.findViewById(id) == null) v = (View) v.getParent();
        return v.findViewById(id);
    }

    static View await(Activity a, String text) throws Exception {
        Backend.await(() -> Screen.find(a.getWindow().getDecorView(), text) != null);
        return Screen.find(a.getWindow().getDecorView(), text);
    }

    private <T extends Activity> T start(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i.setClass(app, c)).setup().get();
    }

    /** Post feedId's like count and comments as the server has them now, loaded through the app's own call. */
    private int serverLikes(String feedId) {
        assertTrue(new CardApi(app, ApiConfig.DEFAULT).loadPostComments(feedId, 0).getBoolean("status"));
        try (Cursor c = app.getContentResolver().query(CardProvider.FEEDS_URI, new String[]{"like_count"}, "feed_id like ?", new String[]{feedId}, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    private String serverComments(String feedId) {
        new CardApi(app, ApiConfig.DEFAULT).loadPostComments(feedId, 0);
        try (Cursor c = app.getContentResolver().query(CardProvider.POST_COMMENT_URI, new String[]{"comment", "image"}, "feed_id like ?", new String[]{feedId}, "created asc")) {
            StringBuilder b = new StringBuilder();
            while (c.moveToNext()) b.append(c.getString(0)).append(c.getString(1).isEmpty() ? "" : "+image").append(';');
            return b.toString();
        }
    }

    private File imageFile() throws Exception {
        File f = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream o = new FileOutputStream(f)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, o);
        }
        return f;
    }

    @Test
    public void cardFeedTabShowsPostsAndLikeUnlikeShareReachTheServer() throws Exception {
        CardHomeActivity home = start(CardHomeActivity.class, new Intent().putExtra("card_id", "OL1"));
        View post = await(home, AUTUMN);
        assertNotNull(Screen.find(home.getWindow().getDecorView(), "Double points every Monday this month."));
        View like = row(post, R.id.feed_like_button);
        like.performClick();
        Backend.await(() -> serverLikes("1") == 1);
        like.performClick();
        Backend.await(() -> serverLikes("1") == 0);
        row(post, R.id.feed_share_button).performClick();
        Intent share = shadowOf(home).getNextStartedActivity();
        while (share != null && !Intent.ACTION_SEND.equals(share.getAction())) share = shadowOf(home).getNextStartedActivity();
        assertNotNull(share);
        assertEquals(ApiConfig.DIR_URL + "onlinecard/post/1", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void commentThreadLoadsSendsTextAndImageCommentsAndDeletesOwnComment() throws Exception {
        TestCommentActivity tc = start(TestCommentActivity.class, new Intent().putExtra("pid", "1").putExtra("cardid", "OL1").putExtra("cardname", "Coffee Club").putExtra("showkeyarg", true));
        await(tc, "Looks delicious");
        EditText input = tc.findViewById(R.id.msg_comment_text);
        input.setText("Great latte");
        tc.findViewById(R.id.msg_send_button).performClick();
        await(tc, "Great latte");
        tc.findViewById(R.id.msg_add_image).performClick();
        shadowOf(tc).receiveResult(shadowOf(tc).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(imageFile())));
        input.setText("With a photo");
        tc.findViewById(R.id.msg_send_button).performClick();
        await(tc, "With a photo");
        assertEquals("Looks delicious;Great latte;With a photo+image;", serverComments("1"));

        ListView list = tc.findViewById(R.id.feedlist);
        while (shadowOf(tc).getNextStartedActivity() != null) { }
        list.performItemClick(list.getChildAt(0), 0, 0); // the post above the comments: a tap there opens nothing
        assertNull(shadowOf(tc).getNextStartedActivity());
        int pos = list.getPositionForView(Screen.find(list, "Great latte"));
        list.setItemChecked(pos, true);
        android.view.ActionMode mode = org.robolectric.util.ReflectionHelpers.getField(list, "mChoiceActionMode");
        tc.onActionItemClicked(mode, new RoboMenuItem(R.id.action_delete));
        Backend.await(() -> Screen.find(list, "Great latte") == null);
        Backend.await(() -> serverComments("1").equals("Looks delicious;With a photo+image;"));
    }

    @Test
    public void helpdeskChatShowsConversationAndSendsMessage() throws Exception {
        HelpdeskList hd = start(HelpdeskList.class, new Intent().putExtra("card_id", "OL1").putExtra("custom_name", "Help desk"));
        await(hd, "Collect 500 points within a year.");
        ((EditText) hd.findViewById(R.id.msg_comment_text)).setText("Thanks, and for Platinum?");
        hd.findViewById(R.id.msg_send_button).performClick();
        await(hd, "Thanks, and for Platinum?");
        app.getContentResolver().delete(CardProvider.MESSAGE_URI, null, null);
        assertTrue(new CardApi(app, ApiConfig.DEFAULT).getHelpdeskMessage(-1, "OL1") > 0);
        try (Cursor c = app.getContentResolver().query(CardProvider.MESSAGE_URI, null, "msg = ?", new String[]{"Thanks, and for Platinum?"}, null)) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void newsListsCardNewsAndItemsOpenTheirTargets() throws Exception {
        NewsActivity news = start(NewsActivity.class, new Intent());
        View coffee = await(news, "Coffee Club");
        ((View) coffee.getParent()).performClick();
        Intent next = shadowOf(news).getNextStartedActivity();
        assertEquals(CardHomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("OL1", next.getStringExtra("card_id"));
        ((View) Screen.find(news.getWindow().getDecorView(), "Spa & Wellness").getParent()).performClick();
        next = shadowOf(news).getNextStartedActivity();
        assertEquals(InformationActivity.class.getName(), next.getComponent().getClassName());
        ((View) Screen.find(news.getWindow().getDecorView(), "Book Shop").getParent()).performClick();
        assertEquals(Uri.parse("https://books.example/sale"), shadowOf(news).getNextStartedActivity().getData());
    }

    @Test
    public void fullScreenPostImageSharesItsAddress() throws Exception {
        String url = ApiConfig.baseUrl + "images/post/1.png";
        ImageFullViewActivity full = start(ImageFullViewActivity.class, new Intent().putExtra("cardid", "OL1").putExtra("cardurl", url));
        shadowOf(full).clickMenuItem(R.id.action_share_photo);
        Intent share = shadowOf(full).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(url, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void photoCardNotesTabSendsANoteWithAPhotoThatTheServerKeeps() throws Exception {
        String id = PhotoCardsJobsTest.uploadedPhotoCard(app, android.accounts.AccountManager.get(app).getAccountsByType(app.getString(R.string.account_type))[0]);
        CardHomeActivity home = start(CardHomeActivity.class, new Intent().putExtra("card_id", id));
        assertFalse(home.findViewById(R.id.msg_send_button).isEnabled()); // nothing to send yet
        home.findViewById(R.id.msg_add_image).performClick();
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(imageFile())));
        ((EditText) home.findViewById(R.id.msg_comment_text)).setText("Passport is in the top drawer");
        home.findViewById(R.id.msg_send_button).performClick();
        await(home, "Passport is in the top drawer");
        app.getContentResolver().delete(CardProvider.COMMENT_FEEDS_URI, null, null);
        new CardApi(app, ApiConfig.DEFAULT).getFeeds(1, 0, 0, id);
        try (Cursor c = app.getContentResolver().query(CardProvider.COMMENT_FEEDS_URI, new String[]{"detail", "image_url"}, "card_id like ?", new String[]{id}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Passport is in the top drawer", c.getString(0));
            assertFalse(c.getString(1).isEmpty());
        }
    }

    @Test
    public void photoCardCoverOpensItsPhotosFullScreenAtTheCoverPhoto() throws Exception {
        String id = PhotoCardsJobsTest.uploadedPhotoCard(app, android.accounts.AccountManager.get(app).getAccountsByType(app.getString(R.string.account_type))[0]);
        CardHomeActivity home = start(CardHomeActivity.class, new Intent().putExtra("card_id", id));
        home.findViewById(R.id.v_cover_click).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        while (next != null && !PhotoFullActivity.class.getName().equals(next.getComponent().getClassName())) next = shadowOf(home).getNextStartedActivity();
        Intent logout = new Intent(app.getString(R.string.action_logout)).addCategory(app.getString(R.string.account_authority));
        int others = shadowOf(app).getReceiversForIntent(logout).size();
        org.robolectric.android.controller.ActivityController<PhotoFullActivity> viewer = Robolectric.buildActivity(PhotoFullActivity.class, next).setup();
        PhotoFullActivity full = viewer.pause().resume().get();
        assertEquals(others + 1, shadowOf(app).getReceiversForIntent(logout).size());
        androidx.viewpager.widget.ViewPager pager = full.findViewById(R.id.view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        String cover;
        try (Cursor c = app.getContentResolver().query(CardProvider.IMAGES_REAL_URI, new String[]{"img_url"}, "card_id = ? and defaultOrder = 1", new String[]{id}, null)) {
            c.moveToFirst();
            cover = c.getString(0);
        }
        androidx.fragment.app.Fragment page = (androidx.fragment.app.Fragment) pager.getAdapter().instantiateItem(pager, 1);
        assertEquals(cover, page.getArguments().getString("resurl"));
        assertNotNull(((android.widget.ImageView) page.getView().findViewById(R.id.myphotoview)).getDrawable());
        viewer.pause().stop().destroy(); // leaving the viewer releases its receiver and image cursor
        assertEquals(others, shadowOf(app).getReceiversForIntent(logout).size());
        assertTrue(((Cursor) org.robolectric.util.ReflectionHelpers.getField(org.robolectric.util.ReflectionHelpers.getField(full, "adapter"), "cursor")).isClosed());
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void fullScreenPostImageSavesToTheGallery() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ImageFullViewActivity full = start(ImageFullViewActivity.class, new Intent().putExtra("cardid", "OL1").putExtra("cardurl", ApiConfig.baseUrl + "images/post/1.png"));
        android.widget.ImageView photo = full.findViewById(R.id.imagefullview);
        Backend.await(() -> new com.bumptech.glide.request.target.DrawableImageViewTarget(photo).getRequest().isComplete());
        shadowOf(full).clickMenuItem(R.id.action_save_photo);
        android.content.ContentValues saved = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("image/jpeg", saved.getAsString(android.provider.MediaStore.Images.Media.MIME_TYPE));
        android.app.NotificationManager nm = (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        Backend.await(() -> shadowOf(nm).size() == 1); // "Coffee Club": the saved picture, opening it in the gallery
        Intent open = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW + " image/*", open.getAction() + " " + open.getType());
    }
}
