package jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import api.BookingApi;
import app.config.ApiConfig;
import app.task.SyncCardsTask;
import app.testing.Backend;
import app.testing.Screen;
import app.util.CardApi;
import app.util.ContextUtils;

import com.google.android.material.tabs.TabLayout;
import com.synera.cards.client.*;
import com.synera.cards.client.models.BookingAppointmentResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.TimeZone;

/** Booking appointments (card home Booking tile → list, slots, book, edit, cancel). */
@RunWith(RobolectricTestRunner.class)
public class BookingJobsTest {
    private final TimeZone zone = TimeZone.getDefault();
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Thai time, as Android names it ("GMT+07:00"; the JVM's short name "ICT" does not round-trip in DateUtils2).
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+07:00"));
        Backend.pointApp();
        app = ApplicationProvider.getApplicationContext();
        Backend.signIn();
        Backend.await(() -> { // signed in: the card list opens (taken off the started-activity queue)
            Intent i = shadowOf(app).getNextStartedActivity();
            return i != null && i.getComponent().getClassName().equals(MycardsActivity.class.getName());
        });
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    private static <T extends Activity> T start(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i.setClass(ApplicationProvider.getApplicationContext(), c)).setup().get();
    }

    private static Intent next(Activity a, Class<?> c) throws Exception {
        Backend.await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return i;
    }

    private static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    /** The slot list (BookingActivity's "add" button sends the card id), then a row's detail or join button. */
    private Intent slotButton(int button) throws Exception {
        BookingSlotActivity slots = start(BookingSlotActivity.class, new Intent().putExtra("ARG_CARD_ID", "OL1"));
        Backend.await(() -> Screen.find(root(slots), "Coffee tasting") != null);
        assertNotNull(Screen.find(root(slots), "Latte art class"));
        ((View) Screen.find(root(slots), "Coffee tasting").getParent().getParent()).findViewById(button).performClick();
        return shadowOf(slots).getNextStartedActivity();
    }

    /** Picks a value in the screen's date or time wheel as a user scrolling it would, then OK. */
    private static String[] pick(Activity a, int field, boolean last) {
        a.findViewById(field).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        NumberPicker p = d.findViewById(R.id.pickerDay);
        ReflectionHelpers.callInstanceMethod(p, "setValueInternal",
                from(int.class, last ? p.getMaxValue() : p.getMinValue()), from(boolean.class, true));
        d.findViewById(R.id.btOK).performClick();
        return p.getDisplayedValues();
    }

    private BookingAppointmentResponse.DataModel appointment(String status, int id) throws Exception {
        BookingAppointmentResponse r = ContextUtils.getClient().create(BookingApi.class).getAppointments(
                CardApi.findToken(app), CardApi.getDeviceUuid(app), "1", "", status, "0").execute().body();
        for (BookingAppointmentResponse.DataModel a : r.getData()) if (id < 0 ? a.getAppointment_id() != 7001 : a.getAppointment_id() == id) return a;
        return null;
    }

    @Test
    public void myAppointmentsFromCardHomeTileShowWaitingBookingAndEmptyHistory() throws Exception {
        Bundle done = new Bundle();
        new SyncCardsTask(app, null).execute(done);
        Backend.await(() -> done.containsKey("task"));
        CardHomeActivity home = start(CardHomeActivity.class, new Intent().putExtra("card_id", "OL1").putExtra("onlinestatus", 0));
        Backend.await(() -> Screen.find(root(home), "Booking") != null);
        View tile = Screen.find(root(home), "Booking");
        while (!tile.isClickable()) tile = (View) tile.getParent();
        tile.performClick();
        Intent open = null;
        for (Intent i; (i = shadowOf(home).getNextStartedActivity()) != null; ) if (i.getComponent() != null && i.getComponent().getClassName().equals(BookingActivity.class.getName())) open = i;
        BookingActivity list = start(BookingActivity.class, open);
        Backend.await(() -> Screen.texts(list).contains("Coffee tasting"));
        assertTrue(Screen.texts(list).toString(), Screen.texts(list).contains("Wait"));
        ((TabLayout) list.findViewById(R.id.bookingTab)).getTabAt(1).select();
        Backend.await(() -> Screen.texts(list).contains("No appointments here yet."));
        assertFalse(Screen.texts(list).contains("Coffee tasting"));
        list.findViewById(R.id.btAddActivity).performClick(); // book another: the card's slot list
        assertEquals("OL1", next(list, BookingSlotActivity.class).getStringExtra("ARG_CARD_ID"));
    }

    @Test
    public void myAppointmentsAnswered401LogsOutAndCloses() throws Exception {
        assertTrue(new CardApi(app, ApiConfig.DEFAULT).logout()); // the server no longer knows the session
        BookingActivity list = start(BookingActivity.class, new Intent().putExtra("card_id", "OL1"));
        Backend.await(list::isFinishing);
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.synera.cards.client.LOGOUT".equals(i.getAction())));
    }

    @Test
    public void chooseSlotFromListAndSeeItsDetailThenJoin() throws Exception {
        Intent detail = slotButton(R.id.btSlotDetail);
        assertEquals(BookingDetailActivity.class.getName(), detail.getComponent().getClassName());
        BookingDetailActivity d = start(BookingDetailActivity.class, detail);
        Backend.await(() -> Screen.texts(d).contains("Taste five single-origin coffees."));
        assertTrue(Screen.texts(d).contains("Coffee tasting"));
        d.findViewById(R.id.btDetailJoin).performClick();
        Intent join = next(d, BookingManagingActivity.class);
        assertEquals(2, join.getIntExtra("ARG_SLOT_ID", 0));
        assertEquals(30, join.getIntExtra("ARG_DURATION", 0));
    }

    @Test
    public void bookAppointmentWithPhoneAndRemarkOpensJoinStatus() throws Exception {
        BookingManagingActivity m = start(BookingManagingActivity.class, slotButton(R.id.btSlotJoin));
        Backend.await(() -> ((TextView) m.findViewById(R.id.tvDate)).length() > 0);
        assertEquals("0812345678", ((EditText) m.findViewById(R.id.etPhone)).getText().toString()); // from the slot reply
        pick(m, R.id.tvDate, true);
        String[] times = pick(m, R.id.tvTime, false); // within the card's opening hours, 07:00-19:00 on weekdays
        assertEquals("07:00 - 07:30", times[0]);
        assertEquals("18:30 - 19:00", times[times.length - 1]);
        ((EditText) m.findViewById(R.id.etRemark)).setText("Two cups please");
        m.findViewById(R.id.btDetailJoin).performClick();
        Intent status = next(m, BookingJoinStatusActivity.class);
        assertEquals(200, status.getIntExtra("status", -1));
        BookingAppointmentResponse.DataModel booked = appointment("A", -1);
        assertEquals("Two cups please", booked.getRemark());
        assertEquals("W", booked.getStatus());
        assertEquals(0, booked.getStart_time() % 86400); // 07:00 in Thailand
        assertEquals(1800, booked.getEnd_time() - booked.getStart_time());
        start(BookingJoinStatusActivity.class, status);
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "close_booking_before_success".equals(i.getAction())));
    }

    @Test
    public void bookingOnAPhoneSetToUtcBooksToo() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        BookingManagingActivity m = start(BookingManagingActivity.class, slotButton(R.id.btSlotJoin));
        Backend.await(() -> ((TextView) m.findViewById(R.id.tvDate)).length() > 0);
        pick(m, R.id.tvDate, true);
        pick(m, R.id.tvTime, false);
        m.findViewById(R.id.btDetailJoin).performClick();
        assertEquals(200, next(m, BookingJoinStatusActivity.class).getIntExtra("status", -1));
    }

    @Test
    public void bookingWithMissingOrMalformedPhoneIsRefused() throws Exception {
        BookingManagingActivity m = start(BookingManagingActivity.class, slotButton(R.id.btSlotJoin));
        Backend.await(() -> ((TextView) m.findViewById(R.id.tvDate)).length() > 0);
        for (String phone : new String[]{"", "12"}) {
            ((EditText) m.findViewById(R.id.etPhone)).setText(phone);
            m.findViewById(R.id.btDetailJoin).performClick();
            assertEquals("Invalid phone number", ShadowToast.getTextOfLatestToast());
            assertTrue(m.findViewById(R.id.btDetailJoin).isEnabled());
        }
        Thread.sleep(300);
        Backend.await(() -> true);
        assertNull(shadowOf(m).getNextStartedActivity());
        assertNull(appointment("A", -1));
    }

    @Test
    public void bookingAFullyBookedTimeShowsTheServersRefusal() throws Exception {
        for (int n = 0; n < 3; n++) { // the slot takes two bookings at a time
            BookingManagingActivity m = start(BookingManagingActivity.class, slotButton(R.id.btSlotJoin));
            Backend.await(() -> ((TextView) m.findViewById(R.id.tvDate)).length() > 0);
            pick(m, R.id.tvDate, true);
            pick(m, R.id.tvTime, false);
            android.app.AlertDialog before = ShadowAlertDialog.getLatestAlertDialog(); // the sign-in's progress dialog is one
            m.findViewById(R.id.btDetailJoin).performClick();
            if (n < 2) {
                next(m, BookingJoinStatusActivity.class);
                continue;
            }
            Backend.await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
            ShadowAlertDialog refusal = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
            assertEquals("Could not book the appointment", refusal.getTitle().toString());
            assertEquals("This time is fully booked", refusal.getMessage().toString());
            assertTrue(m.findViewById(R.id.btDetailJoin).isEnabled());
            assertFalse(m.isFinishing());
        }
    }

    @Test
    public void editThenCancelWaitingAppointment() throws Exception {
        BookingActivity list = start(BookingActivity.class, new Intent().putExtra("card_id", "OL1"));
        Backend.await(() -> Screen.find(root(list), "Coffee tasting") != null);
        View row = Screen.find(root(list), "Coffee tasting");
        while (!row.isClickable()) row = (View) row.getParent();
        row.performClick();
        Intent open = next(list, BookingAppointmentDetailActivity.class);
        BookingAppointmentDetailActivity d = start(BookingAppointmentDetailActivity.class, open);
        Backend.await(() -> Screen.texts(d).contains("0812345678"));
        assertTrue(Screen.texts(d).toString(), Screen.texts(d).contains("Wait"));
        shadowOf(d).clickMenuItem(R.id.bookingTab_bt_edit);
        BookingManagingActivity m = start(BookingManagingActivity.class, next(d, BookingManagingActivity.class));
        Backend.await(() -> ((TextView) m.findViewById(R.id.tvDate)).length() > 0);
        assertEquals("UPDATE", ((TextView) m.findViewById(R.id.btDetailJoin)).getText().toString());
        pick(m, R.id.tvDate, true);
        pick(m, R.id.tvTime, false);
        ((EditText) m.findViewById(R.id.etRemark)).setText("Aisle seat");
        m.findViewById(R.id.btDetailJoin).performClick();
        assertEquals(200, next(m, BookingJoinStatusActivity.class).getIntExtra("status", -1));
        BookingAppointmentDetailActivity again = start(BookingAppointmentDetailActivity.class, open);
        Backend.await(() -> Screen.texts(again).contains("Aisle seat"));
        assertTrue(Screen.texts(again).toString(), Screen.texts(again).contains("07:00 - 07:30"));
        shadowOf(again).clickMenuItem(R.id.bookingTab_bt_remove);
        Backend.await(again::isFinishing);
        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());
        assertEquals("C", appointment("I", 7001).getStatus());
    }

    @Test
    public void appointmentMenuOnlyForWaitingAppointmentOnActiveSlot() throws Exception {
        String[][] cases = {{"W", "A", "2"}, {"A", "A", "0"}, {"W", "I", "0"}, {"R", "A", "0"}};
        for (String[] c : cases) {
            BookingAppointmentDetailActivity d = start(BookingAppointmentDetailActivity.class, new Intent()
                    .putExtra("ARG_APPOINTMENT_ID", 7001).putExtra("ARG_CARD_ID", 1)
                    .putExtra("ARG_APPOINTMENT_STATUS", c[0]).putExtra("ARG_STATUS_ACTIVE", c[1]));
            RoboMenu menu = new RoboMenu(d);
            d.onCreateOptionsMenu(menu);
            assertEquals(c[0] + c[1], Integer.parseInt(c[2]), menu.size());
        }
        BookingAppointmentDetailActivity approved = start(BookingAppointmentDetailActivity.class, new Intent()
                .putExtra("ARG_APPOINTMENT_ID", 7001).putExtra("ARG_CARD_ID", 1).putExtra("ARG_APPOINTMENT_STATUS", "A"));
        shadowOf(approved).clickMenuItem(R.id.bookingTab_bt_remove); // no menu, and the screen checks again
        Thread.sleep(300);
        Backend.await(() -> true);
        assertFalse(approved.isFinishing());
        assertEquals("W", appointment("A", 7001).getStatus());
    }
}
