package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.test.core.app.ApplicationProvider;

import app.testing.Backend;
import app.testing.Screen;

import com.synera.cards.client.*;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.services.CardSyncAdapterService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import stubserver.StubServer;

/** My card list, the store, card sync, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class CardsJobsTest {
    private Application app;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.pointApp();
        app = ApplicationProvider.getApplicationContext();
        // The app's database helper is a process-wide singleton: it outlives Robolectric's per-test app.
        app.getContentResolver().delete(CardProvider.CARDS_URI, null, null);
    }

    private Account signedIn() throws Exception {
        Backend.signIn();
        return AccountManager.get(app).getAccountsByType(app.getString(R.string.account_type))[0];
    }

    /** The system runs the app's sync adapter (CardSyncAdapterService) for its authority. */
    private void syncAdapter(Account account) throws Exception {
        CardSyncAdapterService.isSyncing = false;
        CardSyncAdapterService service = Robolectric.buildService(CardSyncAdapterService.class).create().get();
        service.onBind(new Intent());
        java.lang.reflect.Field f = CardSyncAdapterService.class.getDeclaredField("adapter");
        f.setAccessible(true);
        ((android.content.AbstractThreadedSyncAdapter) f.get(service)).onPerformSync(account, new android.os.Bundle(),
                app.getString(R.string.account_authority), null, new android.content.SyncResult());
    }

    private ContentValues row(String cardId) {
        try (Cursor c = app.getContentResolver().query(CardProvider.CARDS_URI, null, "card_id = ?", new String[]{cardId}, null)) {
            if (!c.moveToFirst()) return null;
            ContentValues v = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(c, v);
            return v;
        }
    }

    private static MycardsActivity home() {
        return Robolectric.buildActivity(MycardsActivity.class, new Intent().putExtra("token", "t")).setup().get();
    }

    /** Card titles on the list, each with the view of its row. */
    private static Map<String, View> rows(MycardsActivity home) {
        ViewGroup list = home.findViewById(R.id.fragment_cardlist);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        Map<String, View> out = new HashMap<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.item_cards_title);
            if (title != null) out.put(title.getText().toString(), list.getChildAt(i));
        }
        return out;
    }

    private static int badge(View row) {
        ImageView b = row.findViewById(R.id.item_card_image_badge);
        return b.getVisibility() != View.VISIBLE ? 0 : shadowOf(b.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void cardListShowsMyCardsWithNewExpiringExpiredBadgesAndPinsACard() throws Exception {
        CardSyncAdapterService.performSync(app, signedIn());
        long now = System.currentTimeMillis() / 1000;
        Object[][] extra = {{"OL91", "Fresh Card", now - 60, 0L}, {"OL92", "Soon Card", now - 864000, now + 864000},
                {"OL93", "Old Card", now - 864000, now - 86400}};
        for (Object[] e : extra) {
            ContentValues v = row("OL1");
            v.put("card_id", (String) e[0]); v.put("name", (String) e[1]); v.put("created", (Long) e[2]); v.put("expire_date", (Long) e[3]);
            app.getContentResolver().insert(CardProvider.CARDS_URI, v);
        }
        Map<String, View> rows = rows(home());
        assertEquals(0, badge(rows.get("Coffee Club")));
        assertEquals(R.drawable.marker_new_card, badge(rows.get("Fresh Card")));
        assertEquals(R.drawable.ic_marker_expiring_card, badge(rows.get("Soon Card")));
        assertEquals(R.drawable.marker_expired_card, badge(rows.get("Old Card")));
        rows.get("Coffee Club").findViewById(R.id.item_card_pin).performClick();
        assertEquals("P", row("OL1").getAsString("flag"));
        assertTrue(row("OL1").getAsLong("pin") > 0);
    }

    @Test
    public void searchShowsUnsubscribedOnlineCardsBelowMyCards() throws Exception {
        CardSyncAdapterService.performSync(app, signedIn());
        MycardsActivity home = home();
        SearchView search = (SearchView) shadowOf(home).getOptionsMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("o", true);
        Backend.await(() -> rows(home).containsKey("Book Shop"));
        assertTrue(rows(home).containsKey("Coffee Club"));
    }

    @Test
    public void storeShowsFeaturedCardsAndOpensMyCardPageInWebActivity() throws Exception {
        signedIn();
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
        Backend.await(() -> Screen.texts(store).contains("Book Shop"));
        assertTrue(Screen.texts(store).contains("Coffee Club"));
        assertFalse(Screen.texts(store).contains("Spa & Wellness"));
        store.onLoaded("1", true, false, "Coffee Club", null);
        Intent page = shadowOf(store).getNextStartedActivity();
        WebActivity web = Robolectric.buildActivity(WebActivity.class, page).setup().get();
        String url = shadowOf((WebView) web.findViewById(R.id.web_webview)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.baseUrl() + "app?card_id=1&view=0"));
    }

    @Test
    public void syncAdapterRunsOnlyWithConsentSavesCardsAndSendsPendingPin() throws Exception {
        Account account = signedIn();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("consentComplete", false).commit();
        syncAdapter(account);
        assertEquals(null, row("OL1"));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("consentComplete", true).commit();
        syncAdapter(account);
        assertEquals("Coffee Club", row("OL1").getAsString("name"));
        ContentValues pin = new ContentValues();
        pin.put("pin", 1L);
        pin.put("flag", "P");
        app.getContentResolver().update(CardProvider.CARDS_URI, pin, "card_id = 'OL1'", null);
        syncAdapter(account);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("newsync", true).commit();
        app.getContentResolver().delete(CardProvider.CARDS_URI, null, null);
        syncAdapter(account);
        assertTrue(row("OL1").getAsLong("pin") > 0);
    }

    @Test
    public void onDemandSyncFromWelcomeFillsListAndOpensCardList() throws Exception {
        signedIn();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("newsync", true).commit();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Backend.await(welcome::isFinishing);
        assertEquals(MycardsActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Coffee Club", row("OL1").getAsString("name"));
    }
}
