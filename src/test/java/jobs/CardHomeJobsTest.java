package jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.synera.cards.client.*;
import com.synera.cards.client.newhome.PointList;
import com.synera.cards.client.providers.CardProvider;

import app.config.ApiConfig;
import app.testing.Backend;
import app.testing.Screen;
import app.util.CardApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import stubserver.StubServer;

/** One card (card home, information, join, QR actions, plastic card, member card), signed in as the seed user. */
@RunWith(RobolectricTestRunner.class)
public class CardHomeJobsTest {
    private Application app;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.pointApp();
        app = ApplicationProvider.getApplicationContext();
        Backend.signInAndSync();
        next();
    }

    /** The last activity started since the previous call. */
    private Intent next() {
        Intent last = null, i;
        while ((i = shadowOf(app).getNextStartedActivity()) != null) last = i;
        return last;
    }

    private static String cls(Intent i) { return i == null ? null : i.getComponent().getShortClassName().replaceFirst("^\\.", ""); }

    /** As the card list opens a card (MycardsActivity.onCardSelected). */
    private CardHomeActivity open(String cardId) {
        Intent i = new Intent(app, CardHomeActivity.class).putExtra("card_id", cardId).putExtra("onlinestatus", 0);
        return Robolectric.buildActivity(CardHomeActivity.class, i).setup().get();
    }

    /** A card opened before: the first open's OnlineCardTask stored its detail row, so the home now shows at once. */
    private CardHomeActivity reopen(String cardId) {
        new CardApi(app, ApiConfig.BASE_URL).fetchCardDetail(cardId);
        return open(cardId);
    }

    private InformationActivity info(String cardId) throws Exception {
        InformationActivity a = Robolectric.buildActivity(InformationActivity.class,
                new Intent(app, InformationActivity.class).putExtra("cardid", cardId)).setup().get();
        Backend.await(() -> ((TextView) a.findViewById(R.id.fragment_info_name)).getText().length() > 0);
        return a;
    }

    private static void click(Activity a, String text) {
        View v = Screen.find(a.getWindow().getDecorView(), text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    private String alertMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    /** The server's card detail, read back through the app into its cards_online row. */
    private String online(String cardId, String column) {
        new CardApi(app, ApiConfig.BASE_URL).fetchCardDetail(cardId);
        try (Cursor c = app.getContentResolver().query(CardProvider.CARDS_ONLINE_URI, new String[]{column}, "_id LIKE ?", new String[]{cardId}, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private void setExpiry(String cardId, long epochSeconds) {
        ContentValues v = new ContentValues();
        v.put("expire_date", epochSeconds);
        app.getContentResolver().update(CardProvider.CARDS_URI, v, "card_id LIKE ?", new String[]{cardId});
    }

    /** The user taps the bottom bar's "Scan QR" and the scanner returns text to CardHomeActivity.onActivityResult. */
    private Intent scan(CardHomeActivity home, String text) throws Exception {
        ((BottomNavigationView) home.findViewById(R.id.bottom_bar)).setSelectedItemId(home.positionOfTab(10));
        Intent scanner = next();
        assertEquals("QrScannerActivity", cls(scanner));
        shadowOf(home).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("result", text));
        Backend.await(() -> true);
        return next();
    }

    @Test
    public void openCardFromListShowsTabsAndMenuTilesThatOpenTheirScreens() throws Exception {
        CardHomeActivity home = open("OL1");
        Backend.await(() -> Screen.texts(home).contains("Points"));
        List<String> s = Screen.texts(home);
        assertTrue(s.toString(), s.containsAll(List.of("Coffee Club", "Home", "Updates", "Information", "Scan QR", "Coupons", "Booking", "Website")));
        next();
        click(home, "Points");
        assertEquals("newhome.PointList", cls(next()));
        click(home, "Booking");
        Intent booking = next();
        assertEquals("BookingActivity", cls(booking));
        assertEquals("OL1", booking.getStringExtra("card_id"));
    }

    @Test
    public void expiredCardOpensInformationInsteadOfCardHomeAndCanBeRemoved() throws Exception {
        setExpiry("OL1", System.currentTimeMillis() / 1000 - 86400);
        CardHomeActivity home = open("OL1");
        assertTrue(home.isFinishing());
        Intent i = next();
        assertEquals("InformationActivity", cls(i));
        InformationActivity info = Robolectric.buildActivity(InformationActivity.class, i).setup().get();
        Backend.await(() -> info.findViewById(R.id.fragment_info_button_remove).isShown());
        info.findViewById(R.id.fragment_info_button_remove).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.await(info::isFinishing);
        assertFalse(new CardApi(app, ApiConfig.BASE_URL).fetchCardDetail("OL1").getBoolean("subscribed"));
    }

    @Test
    public void cardInformationShowsDetailsOpensBranchesAndBindsReferrerCode() throws Exception {
        InformationActivity info = info("OL1");
        Backend.await(() -> Screen.texts(info).contains("Collect points with every cup."));
        info.findViewById(R.id.fragment_info_branches).performClick();
        Intent branches = next();
        assertEquals("BranchesActivity", cls(branches));
        assertEquals("coffee", branches.getStringExtra("tags"));
        Button add = info.findViewById(R.id.fragment_info_referer_add);
        assertTrue(add.isShown());
        add.performClick();
        androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.input_referer)).setText("NOBODY");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.await(() -> "Unknown referrer code".equals(alertMessage()));
        add.performClick();
        d = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.input_referer)).setText("FRIEND10");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.await(() -> !add.isEnabled());
        assertEquals("FRIEND10", online("OL1", "referer_code"));
    }

    @Test
    public void joinFreeCardSubscribesAndSyncsIt() throws Exception {
        InformationActivity info = info("OL2");
        Backend.await(() -> info.findViewById(R.id.fragment_info_button_buy).isEnabled());
        info.findViewById(R.id.fragment_info_button_buy).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.await(info::isFinishing);
        Intent web = next();
        assertEquals("WebActivity", cls(web));
        assertEquals("OL2", web.getStringExtra("extra.id"));
        try (Cursor c = app.getContentResolver().query(CardProvider.CARDS_URI, new String[]{"name"}, "card_id LIKE ?", new String[]{"OL2"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Book Shop", c.getString(0));
        }
        assertEquals("Y", online("OL2", "subscribed"));
    }

    @Test
    public void joinPaidCardSendsPremiumSmsAndStaysUnsubscribedUntilPaid() throws Exception {
        server.setCardField("2", "price", 20);
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS);
        InformationActivity info = info("OL2");
        Backend.await(() -> info.findViewById(R.id.fragment_info_button_buy).isEnabled());
        info.findViewById(R.id.fragment_info_button_buy).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String smsTitle = app.getString(R.string.MSG_SMS_CONFIRM_TITLE);
        Backend.await(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm
                && smsTitle.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.await(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null);
        assertEquals("4210502", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("70112001001", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        ShadowLooper.idleMainLooper(31, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(app.getString(R.string.alert_sms_waiting_ignore), alertMessage());
        assertFalse(info.isFinishing());
        assertNotEquals("Y", online("OL2", "subscribed"));
    }

    @Test
    public void subscribedCardOffersRenewalOnlyWithinThirtyDaysOfExpiry() throws Exception {
        InformationActivity info = info("OL1");
        Button buy = info.findViewById(R.id.fragment_info_button_buy);
        Backend.await(() -> Screen.texts(info).contains("Collect points with every cup."));
        assertFalse(buy.isEnabled());
        ShadowAlertDialog.reset();
        buy.performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        setExpiry("OL1", System.currentTimeMillis() / 1000 + 10 * 86400);
        info.onLoaded("OL1", true, true, "autorefresh", null);
        assertTrue(buy.isEnabled());
        buy.performClick();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void qrDispatcherOpensTheScreenOfEachCodeForThisCard() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CardHomeActivity home = reopen("OL1");
        Intent i = scan(home, "ldcd://BP:c1:PL777");
        assertEquals("BindPlasticActivity", cls(i));
        assertEquals("PL777", i.getStringExtra("code"));
        i = scan(home, "ldcd://UP:c1:9001");
        assertEquals("newhome.PointList", cls(i));
        assertEquals("ldcd://UP:c1:9001", i.getStringExtra("arg_use_qr"));
        i = scan(home, app.getString(R.string.default_scheme) + "://UC:c1:501");
        assertEquals("CouponActivity", cls(i));
        assertEquals("ldcd://ybatqbpneq:UC:c1:501", i.getDataString());
        i = scan(home, "ldcd://UD:c1:11");
        assertEquals("CreditsActivity", cls(i));
        assertEquals("11", i.getStringExtra("cdid"));
        assertEquals("OnlineCardImageActivity", cls(scan(home, "ldcd://MC:c1")));
        assertEquals("BindPlasticActivity", cls(scan(home, "PLASTIC-123")));
    }

    @Test
    public void qrOfAnotherCardSaysInvalidCardAndBrokenCodeSaysWrongQr() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CardHomeActivity home = reopen("OL1");
        for (String code : new String[]{"ldcd://UC:c2:504", "ldcd://BP:c2:PL1", "ldcd://MC:c3"}) {
            assertNull(code, scan(home, code));
            assertEquals(code, "Invalid Card", alertMessage());
        }
        assertNull(scan(home, "ldcd://PC:c1:2"));
        assertEquals("Wrong QR", alertMessage());
    }

    @Test
    public void privateAndTicketQrCodesSubscribeOnTheServer() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CardHomeActivity home = reopen("OL1");
        scan(home, "ldcd://PC:c1:2:x:123456");
        Backend.await(() -> "Subscribe success".equals(alertMessage()));
        assertEquals("Gold", online("OL1", "level"));
        ShadowAlertDialog.reset();
        scan(home, "MT:MT2001");
        Backend.await(() -> "Subscribe success".equals(alertMessage()));
        assertEquals("Y", online("OL2", "subscribed"));
    }

    @Test
    public void bindAndUnbindPlasticCard() throws Exception {
        Intent i = new Intent(app, BindPlasticActivity.class).putExtra("card_id", "OL1").putExtra("code", "PL777");
        BindPlasticActivity bind = Robolectric.buildActivity(BindPlasticActivity.class, i).setup().get();
        Backend.await(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.await(bind::isFinishing);
        assertEquals("PL777", online("OL1", "plastic_code"));
        BindPlasticActivity unbind = Robolectric.buildActivity(BindPlasticActivity.class,
                new Intent(app, BindPlasticActivity.class).putExtra("card_id", "OL1")).setup().get();
        assertEquals(app.getString(R.string.remove_plastic), ((Button) unbind.findViewById(R.id.bind_plastic)).getText().toString());
        unbind.findViewById(R.id.bind_plastic).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.await(unbind::isFinishing);
        assertEquals("", online("OL1", "plastic_code"));
    }

    @Test
    public void memberCardShowsVerificationCodeAndQr() throws Exception {
        OnlineCardImageActivity card = Robolectric.buildActivity(OnlineCardImageActivity.class,
                new Intent(app, OnlineCardImageActivity.class).putExtra("cardid", "OL1")).setup().get();
        TextView code = card.findViewById(R.id.card_full_qr_indicator);
        Backend.await(() -> code.getText().length() > 0);
        assertEquals("00001001", code.getText().toString()); // the member's code under the QR (server gave a one-time code)
        assertNotNull(((android.widget.ImageView) card.findViewById(R.id.card_full_qr)).getDrawable());
    }
}
