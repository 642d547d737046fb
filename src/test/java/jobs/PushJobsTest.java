package jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.testing.Backend;

import com.google.firebase.messaging.RemoteMessage;
import com.synera.cards.client.*;
import com.synera.cards.client.newhome.HelpdeskList;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.receiver.LocaleChangeReceiver;
import com.synera.cards.client.services.FcmListenerService;
import com.synera.cards.client.services.GcmRegisterServiceForground;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Push messages (FcmListenerService, as FCM delivers them) and push registration. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    private Application app;
    private NotificationManager nm;
    private ShadowNotificationManager notes;
    private FcmListenerService fcm;

    @Before
    public void setUp() throws Exception {
        Backend.pointApp();
        app = ApplicationProvider.getApplicationContext();
        nm = app.getSystemService(NotificationManager.class);
        notes = shadowOf(nm);
        fcm = Robolectric.buildService(FcmListenerService.class).create().get();
    }

    /** The seed user signs in (LoginActivity), then the card list syncs, as the card list screen does. */
    static void signInAndSync() throws Exception {
        Backend.signInAndSync();
        shadowOf((Application) ApplicationProvider.getApplicationContext()).clearBroadcastIntents();
    }

    private void push(String... kv) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) data.put(kv[i], kv[i + 1]);
        fcm.onMessageReceived(new RemoteMessage(data, null));
    }

    /** The one notification the last push made (card notifications wait for their icon load). */
    private Notification notification() throws Exception {
        Backend.await(() -> notes.size() > 0);
        assertEquals(1, notes.size());
        Notification n = notes.getAllNotifications().get(0);
        nm.cancelAll();
        return n;
    }

    private static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static Intent opens(Notification n) {
        Intent[] all = shadowOf(n.contentIntent).getSavedIntents();
        return all[all.length - 1];
    }

    private List<String> broadcasts() {
        List<String> out = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) out.add(i.getAction() + ":" + i.getStringExtra("msg"));
        shadowOf(app).clearBroadcastIntents();
        return out;
    }

    @Test
    public void registerForPushThroughForegroundServiceSendsTokenToServer() throws Exception {
        signInAndSync();
        Backend.await(() -> PreferenceManager.getDefaultSharedPreferences(app).getBoolean("successregister", false));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("successregister", false)
                .putBoolean("shouldRenewFcm", true).commit();
        GcmRegisterServiceForground service = Robolectric.buildService(GcmRegisterServiceForground.class).create().get();
        service.onStartCommand(new Intent(app, GcmRegisterServiceForground.class), 0, 1);
        Backend.await(() -> PreferenceManager.getDefaultSharedPreferences(app).getBoolean("successregister", false));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("shouldRenewFcm", true));
        assertFalse(GcmRegisterServiceForground.getRunning());
    }

    @Test
    public void signInRegistersForPushThroughWorkManager() throws Exception {
        signInAndSync();
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosByTag("BACKUP_WORKER_TAG").get();
        assertFalse(work.isEmpty());
        Backend.await(() -> PreferenceManager.getDefaultSharedPreferences(app).getBoolean("successregister", false));
    }

    @Test
    public void subscribeCardPaidPushSyncsCardAndNotifiesOpeningInformation() throws Exception {
        signInAndSync();
        push("command", "subscribecard", "status", "OK", "id", "3", "msg", "done", "code", "c1");
        Notification n = notification();
        assertTrue(text(n), text(n).contains("Spa & Wellness"));
        assertEquals(InformationActivity.class.getName(), opens(n).getComponent().getClassName());
        assertEquals("OL3", opens(n).getStringExtra("cardid"));
        assertEquals(List.of("progress_demiss:done", "sms_success:c1"), broadcasts());
    }

    @Test
    public void subscribeCardFailedPushNotifiesPaymentFailed() throws Exception {
        signInAndSync();
        push("command", "subscribecard", "status", "FAIL", "id", "3", "msg", "bad", "code", "c2");
        Notification n = notification();
        assertEquals("payment: 3 Failed", text(n));
        assertEquals(MycardsActivity.class.getName(), opens(n).getComponent().getClassName());
        assertEquals(List.of("progress_demiss:bad", "sms_fail:c2"), broadcasts());
    }

    /** feed, coupon, credits, points, booking, shop_order: a notification that opens the card's web view. */
    @Test
    public void cardPushesNotifyOpeningTheCardWebViewAndBroadcastUpdates() throws Exception {
        signInAndSync();
        Object[][] cases = {
                {"feed", 7, "updatecoupon:null"}, {"coupon", 2, null}, {"credits", 6, "updatecredit:null"},
                {"point", 4, "updatepoint:null"}, {"booking", 1, null}, {"shop_order", 3, null}};
        for (Object[] c : cases) {
            push("command", (String) c[0], "id", "OL1", "obj_id", "77", "msg", "m-" + c[0]);
            Notification n = notification();
            assertEquals(c[0] + "", "m-" + c[0], text(n));
            assertEquals("Coffee Club", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            Intent open = opens(n);
            assertEquals(WebActivity.class.getName(), open.getComponent().getClassName());
            assertEquals(c[0] + "", c[1], open.getIntExtra("extra.view", -1));
            assertEquals(c[2] == null ? List.of() : List.of(c[2]), broadcasts());
        }
    }

    @Test
    public void usePointConfirmPushBroadcastsConfirmAndOpensCardPage() throws Exception {
        signInAndSync();
        push("command", "use_point_confirm", "tid", "9001", "id", "OL1", "point", "20", "remark", "latte");
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("confirm_point", sent.getAction());
        assertEquals("20", sent.getStringExtra("point"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("1", started.getStringExtra("extra.id"));
    }

    @Test
    public void helpdeskPushFetchesMessagesAndNotifiesOpeningHelpdesk() throws Exception {
        signInAndSync();
        push("command", "helpdesk", "id", "OL1", "msg", "We replied");
        Notification n = notification();
        assertEquals(HelpdeskList.class.getName(), opens(n).getComponent().getClassName());
        assertEquals(List.of("updatehelpdesk:We replied"), broadcasts());
        Cursor c = app.getContentResolver().query(CardProvider.MSGS_URI, new String[]{"msg"}, "card_id like ?",
                new String[]{"OL1"}, null);
        assertEquals(3, c.getCount());
    }

    @Test
    public void storeAndPostPushesNotifyOpeningCardAndComments() throws Exception {
        signInAndSync();
        push("command", "store", "obj_id", "OL1", "msg", "New in store");
        Notification n = notification();
        assertEquals("New in store", text(n));
        assertEquals(CardHomeActivity.class.getName(), opens(n).getComponent().getClassName()); // a joined card
        assertEquals(9, opens(n).getIntExtra("tab_id", 0));
        push("command", "post", "id", "OL1", "pid", "5001", "msg", "New comment");
        Intent post = opens(notification());
        assertEquals(TestCommentActivity.class.getName(), post.getComponent().getClassName());
        assertEquals("5001", post.getStringExtra("pid"));
    }

    @Test
    public void newsLinkAndPlainPushesNotify() throws Exception {
        push("command", "news", "msg", "Big news");
        Notification n = notification();
        assertEquals("Big news", text(n));
        assertEquals(UpdateActivity.class.getName(), opens(n).getComponent().getClassName());
        push("command", "link", "msg", "Read this", "title", "Offer", "link", "https://coffee.example/offer");
        n = notification();
        assertEquals(Uri.parse("https://coffee.example/offer"), opens(n).getData());
        fcm.onMessageReceived(new RemoteMessage(Map.of("url", "https://books.example"),
                new RemoteMessage.Notification("Hello", "Plain message", null)));
        n = notification();
        assertEquals("Plain message", text(n));
        assertEquals("Hello", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(Uri.parse("https://books.example"), opens(n).getData());
    }

    /** The card's notification switch (InformationFragment) off: card pushes stay silent, refreshes still go. */
    @Test
    public void cardNotificationSwitchOffSuppressesCardPushes() throws Exception {
        signInAndSync();
        InformationActivity info = Robolectric.buildActivity(InformationActivity.class,
                new Intent(app, InformationActivity.class).putExtra("cardid", "OL1")).setup().get();
        androidx.appcompat.widget.SwitchCompat noti = info.findViewById(R.id.fragment_info_noti);
        Backend.await(noti::isChecked); // the card's setting, once its detail has loaded
        noti.setChecked(false);
        push("command", "credits", "id", "OL1", "obj_id", "1", "msg", "topped up");
        push("command", "feed", "id", "OL1", "msg", "new post");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, notes.size());
        assertEquals(List.of("updatecredit:null"), broadcasts());
    }

    @Test
    public void pushWithoutSignedInAccountShowsNoCardNotification() throws Exception {
        push("command", "coupon", "id", "OL1", "obj_id", "1", "msg", "coupon");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, notes.size());
    }

    @Test
    public void localeChangeMarksFullResync() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("newsync", false).commit();
        new LocaleChangeReceiver().onReceive(app, new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("newsync", false));
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("newsync", false));
        assertEquals("en", PreferenceManager.getDefaultSharedPreferences(app).getString("oldlocale", null));
    }
}
