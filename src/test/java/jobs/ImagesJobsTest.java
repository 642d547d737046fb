package jobs;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;
import androidx.test.core.app.ApplicationProvider;

import app.config.ApiConfig;
import app.testing.Backend;
import app.util.CardApi;

import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.synera.cards.client.CardHomeActivity;
import com.synera.cards.client.MycardsActivity;
import com.synera.cards.client.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** Card images load through the app's image layer (ImageLoader, Glide with GlideConfig's OkHttp loader). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagesJobsTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.pointApp();
        PushJobsTest.signInAndSync();
    }

    private static List<ImageView> images(View v, int id, List<ImageView> out) {
        if (v instanceof ImageView && v.getId() == id) out.add((ImageView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) images(((ViewGroup) v).getChildAt(i), id, out);
        }
        return out;
    }

    /** The first image view with that id whose Glide request has ended (loaded or failed). */
    private static ImageView loaded(Activity a, int id) throws Exception {
        ImageView[] found = new ImageView[1];
        Backend.await(() -> {
            for (ImageView iv : images(a.getWindow().getDecorView(), id, new ArrayList<>())) {
                Request r = new DrawableImageViewTarget(iv).getRequest();
                if (r != null && !r.isRunning()) {
                    found[0] = iv;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static boolean isPlaceholder(ImageView iv, int res) {
        Drawable p = ResourcesCompat.getDrawable(iv.getResources(), res, null);
        return iv.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) iv.getDrawable()).getBitmap().sameAs(((BitmapDrawable) p).getBitmap());
    }

    @Test
    public void cardImageOnCardListLoadsFromServerWithRoundedCorners() throws Exception {
        CardApi api = new CardApi(ApplicationProvider.getApplicationContext(), ApiConfig.BASE_URL);
        assertEquals("Success", api.subscribeOnlineCard("OL2", null)); // a second card on the list
        api.syncCards();
        MycardsActivity list = Robolectric.buildActivity(MycardsActivity.class).setup().get();
        ImageView thumb = loaded(list, R.id.item_cards_image);
        assertTrue(new DrawableImageViewTarget(thumb).getRequest().isComplete());
        Bitmap b = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
        assertEquals("rounded corner", 0, b.getPixel(0, 0) >>> 24);
        assertEquals("card art", 255, b.getPixel(b.getWidth() / 2, b.getHeight() / 2) >>> 24);
        List<Integer> arts = new ArrayList<>(); // each card's own image
        Backend.await(() -> {
            arts.clear();
            for (ImageView iv : images(list.getWindow().getDecorView(), R.id.item_cards_image, new ArrayList<>()))
                if (new DrawableImageViewTarget(iv).getRequest() != null && new DrawableImageViewTarget(iv).getRequest().isComplete()) {
                    Bitmap art = ((BitmapDrawable) iv.getDrawable()).getBitmap();
                    arts.add(art.getPixel(art.getWidth() / 2, art.getHeight() / 2));
                }
            return arts.size() >= 2;
        });
        assertNotEquals(arts.get(0), arts.get(1));
    }

    @Test
    public void cardCoverOnCardHomeLoadsFromServer() throws Exception {
        Intent i = new Intent(ApplicationProvider.getApplicationContext(), CardHomeActivity.class)
                .putExtra("card_id", "OL1").putExtra("onlinestatus", 0);
        CardHomeActivity home = Robolectric.buildActivity(CardHomeActivity.class, i).setup().get();
        ImageView cover = loaded(home, R.id.iv_cover);
        assertTrue(new DrawableImageViewTarget(cover).getRequest().isComplete());
        assertFalse(isPlaceholder(cover, R.drawable.ic_cover_waiting));
        assertTrue(((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() > 0);
    }

    @Test
    public void cardImageThatFailsToLoadKeepsPlaceholder() throws Exception {
        server.stop();
        MycardsActivity list = Robolectric.buildActivity(MycardsActivity.class).setup().get();
        ImageView thumb = loaded(list, R.id.item_cards_image);
        assertFalse(new DrawableImageViewTarget(thumb).getRequest().isComplete());
        assertTrue(isPlaceholder(thumb, R.drawable.card_thumbnail_loading));
    }
}
