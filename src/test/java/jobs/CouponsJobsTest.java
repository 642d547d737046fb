package jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import app.testing.Backend;
import app.testing.Screen;

import com.synera.cards.client.*;
import com.synera.cards.client.newhome.CouponList;
import com.synera.cards.client.newhome.PointList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Coupons (list, detail, use, deep link), points (statement, tickets, merchant use) and rewards. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class CouponsJobsTest {
    private Application app;
    private stubserver.StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.pointApp();
        app = ApplicationProvider.getApplicationContext();
    }

    /** The seed user signs in, joins the given cards and syncs. */
    private void signIn(String... join) throws Exception {
        Backend.signInAndSync(join);
        while (shadowOf(app).getNextStartedActivity() != null) { }
    }

    private <T extends Activity> T start(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    private CouponActivity coupon(String cardId, String feedId) throws Exception {
        CouponActivity c = start(CouponActivity.class, new Intent(app, CouponActivity.class).putExtra("feedid", feedId).putExtra("cardid", cardId));
        Backend.await(() -> c.findViewById(R.id.activity_coupon_progress).getVisibility() == View.GONE
                && ((TextView) c.findViewById(R.id.item_coupon_detail)).getText().length() > 0);
        return c;
    }

    /** The showing dialog (android.app.AlertDialog, as the app builds them) with the given message. */
    private AlertDialog dialog(String message) {
        for (android.app.Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && d.isShowing() && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) return (AlertDialog) d;
        return null;
    }

    private AlertDialog awaitDialog(String message) throws Exception {
        Backend.await(() -> dialog(message) != null);
        return dialog(message);
    }

    private void yes(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Waits for the use result dialog and returns the transaction code it shows. */
    private String awaitUseResult() throws Exception {
        Backend.await(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.tv_coupon_code_use) != null;
        });
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_coupon_code_use)).getText().toString();
    }

    /** The list row holding a view of that id showing that text. */
    private View rowWithText(Activity a, String text, int id) {
        return rowWithText(a.getWindow().getDecorView(), text, id);
    }

    private View rowWithText(View v, String text, int id) {
        if (v.getId() == id && text.contentEquals(((TextView) v).getText())) {
            while (!(v.getParent() instanceof android.widget.AdapterView || v.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) v = (View) v.getParent();
            return v;
        }
        if (!(v instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View row = rowWithText(((ViewGroup) v).getChildAt(i), text, id);
            if (row != null) return row;
        }
        return null;
    }

    @Test
    public void couponListShowsValidAndUsedOrExpiredCouponsWithExpiringMark() throws Exception {
        signIn();
        CouponList list = start(CouponList.class, new Intent(app, CouponList.class).putExtra("card_id", "OL1").putExtra("custom_name", "Coupons"));
        Screen.awaitText(list, "Birthday drink (this week)");
        Screen.awaitText(list, "Summer special (ended)");
        List<String> screen = Screen.texts(list);
        assertTrue(screen.toString(), screen.containsAll(List.of("Coupons", "Active", "Inactive", "Free cookie with any drink", "20% off on weekdays")));
        View expiring = rowWithText(list, "Birthday drink (this week)", R.id.item_feed_detail);
        assertEquals(View.VISIBLE, expiring.findViewById(R.id.item_feed_expiring).getVisibility());
        assertEquals(View.GONE, rowWithText(list, "Free cookie with any drink", R.id.item_feed_detail).findViewById(R.id.item_feed_expiring).getVisibility());
    }

    @Test
    public void couponDetailShowsLimitsAndOpensWelcomeWithoutSignIn() throws Exception {
        CouponActivity signedOut = start(CouponActivity.class, new Intent(app, CouponActivity.class).putExtra("feedid", "501").putExtra("cardid", "OL1"));
        assertEquals(WelcomeActivity.class.getName(), shadowOf(signedOut).getNextStartedActivity().getComponent().getClassName());
        assertTrue(signedOut.isFinishing());

        signIn();
        CouponActivity c = coupon("OL1", "501");
        List<String> screen = Screen.texts(c);
        assertTrue(screen.toString(), screen.containsAll(List.of("Free cookie with any drink", "1 times per person", "Total", "[Use coupon]")));
    }

    @Test
    public void useCouponWithoutQrMarksItUsedAndListsTheUse() throws Exception {
        signIn();
        CouponActivity c = coupon("OL1", "501");
        c.findViewById(R.id.item_feed_button_verify).performClick();
        yes(awaitDialog("Do you want to use this coupon now?"));
        String code = awaitUseResult();
        assertTrue(code, code.startsWith("Code: T"));

        CouponActivity again = coupon("OL1", "501");
        Screen.awaitText(again, "[Coupon used]");
        Screen.awaitText(again, code.substring(6));
    }

    @Test
    public void useCouponWithMerchantQrMarksItUsed() throws Exception {
        signIn("OL2");
        CouponActivity c = coupon("OL2", "504");
        c.findViewById(R.id.item_feed_button_verify).performClick();
        Intent scan = shadowOf(c).getNextStartedActivity();
        assertEquals(QrScannerActivity.class.getName(), scan.getComponent().getClassName());

        shadowOf(c).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "ldcd://ybatqbpneq:UC:9000002:505"));
        assertEquals("This QR code is not for this coupon.", ShadowToast.getTextOfLatestToast());

        shadowOf(c).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "ldcd://ybatqbpneq:UC:9000002:504"));
        yes(awaitDialog("Do you want to use this coupon now?"));
        awaitUseResult();
        Screen.awaitText(coupon("OL2", "504"), "[Coupon used]");
    }

    @Test
    public void couponDeepLinkOpensTheCouponAndAsksToUseIt() throws Exception {
        signIn();
        start(CouponList.class, new Intent(app, CouponList.class).putExtra("card_id", "OL1"));
        Intent link = new Intent(app, CouponActivity.class).setData(Uri.parse("ldcd://ybatqbpneq:UC:9000001:502"));
        CouponActivity c = start(CouponActivity.class, link);
        yes(awaitDialog("Do you want to use this coupon now?"));
        Screen.awaitText(c, "20% off on weekdays");
        awaitUseResult();
    }

    @Test
    public void usedOrOutOfPeriodCouponCannotBeUsed() throws Exception {
        signIn();
        start(CouponList.class, new Intent(app, CouponList.class).putExtra("card_id", "OL1"));
        CouponActivity expired = coupon("OL1", "506");
        Screen.awaitText(expired, "[Coupon expired]");
        assertFalse(expired.findViewById(R.id.item_feed_button_verify).isEnabled());

        start(CouponActivity.class, new Intent(app, CouponActivity.class).setData(Uri.parse("ldcd://ybatqbpneq:UC:9000001:506")));
        yes(awaitDialog("You have no usable coupon of this kind."));

        CouponActivity c = coupon("OL1", "507");
        c.findViewById(R.id.item_feed_button_verify).performClick();
        yes(awaitDialog("Do you want to use this coupon now?"));
        awaitUseResult();
        start(CouponActivity.class, new Intent(app, CouponActivity.class).setData(Uri.parse("ldcd://ybatqbpneq:UC:9000001:507")));
        awaitDialog("You have no usable coupon of this kind.");
    }

    private PointList points(Intent extras) throws Exception {
        PointList p = start(PointList.class, extras.setClass(app, PointList.class).putExtra("card_id", "OL1"));
        Backend.await(() -> p.findViewById(R.id.point_point) != null && balance(p).length() > 0);
        return p;
    }

    private String balance(PointList p) {
        return ((TextView) p.findViewById(R.id.point_point)).getText().toString();
    }

    @Test
    public void pointBalanceAndStatementShowOnPointList() throws Exception {
        signIn();
        PointList p = points(new Intent().putExtra("custom_name", "Points"));
        assertEquals("115", balance(p));
        Screen.awaitText(p, "Purchase at Siam");
        assertTrue(Screen.texts(p).containsAll(List.of("Points", "Current points", "Welcome points", "Redeemed: Cookie")));
    }

    /** Add points: the scanner opens and answers with a typed code ("code") or a scanned QR ("result"). */
    private void scanTicket(PointList p, Intent answer) {
        p.findViewById(R.id.point_get_buttonn).performClick();
        Intent scan = shadowOf(p).getNextStartedActivity();
        assertEquals(QrScannerActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(p).receiveResult(scan, Activity.RESULT_OK, answer);
    }

    @Test
    public void addPointsByTicketCodeOrQrAndUsedTicketIsRefused() throws Exception {
        signIn();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PointList p = points(new Intent());
        scanTicket(p, new Intent().putExtra("code", "TK1001"));
        yes(awaitDialog("You got 25 points from Coffee Club"));
        Backend.await(() -> balance(p).equals("140"));

        scanTicket(p, new Intent().putExtra("result", "TK:TK1002"));
        awaitDialog("You got 50 points from Coffee Club");
        Backend.await(() -> balance(p).equals("190"));

        scanTicket(p, new Intent().putExtra("result", "TK:TK1002"));
        awaitDialog("This ticket has already been used");
    }

    @Test
    public void confirmMerchantPointUseDeductsPoints() throws Exception {
        signIn();
        PointList p = points(new Intent().putExtra("confirm", "10").putExtra("tid", "9001").putExtra("remark", "Cashier deduction #A12"));
        yes(awaitDialog("Use 10 points for Cashier deduction #A12?"));
        Backend.await(() -> balance(p).equals("105"));
        Screen.awaitText(p, "Cashier deduction #A12");
    }

    @Test
    public void rewardsListAndRedeemTakesThePoints() throws Exception {
        signIn();
        PointList p = points(new Intent());
        Screen.awaitText(p, "Redeemed: Cookie");
        p.findViewById(R.id.filter).performClick();
        Object points = p.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof app.ui.PointsFragment).findFirst().get();
        ((androidx.appcompat.widget.PopupMenu) org.robolectric.util.ReflectionHelpers.getField(points, "filterMenu")).getMenu().performIdentifierAction(R.id.point_received, 0);
        Backend.await(() -> !Screen.texts(p).contains("Redeemed: Cookie")); // the statement shows only what was received
        p.findViewById(R.id.point_get_rewardn).performClick();
        Intent open = shadowOf(p).getNextStartedActivity();
        assertEquals(RewardActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(115, open.getIntExtra("item_point", 0)); // still the balance
        RewardActivity r = start(RewardActivity.class, open);
        Screen.awaitText(r, "Free Latte");
        assertTrue(Screen.texts(r).contains("50 points"));
        rowWithText(r, "Free Latte", R.id.name).findViewById(R.id.redeem).performClick();
        yes(awaitDialog("Use 50 points for Free Latte?"));
        Backend.await(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d.isShowing() && d.findViewById(R.id.tv_were_success) != null;
        });
        assertEquals("You used 50 points successfully", ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_were_success)).getText().toString());
        assertEquals("65", balance(points(new Intent())));
    }

    @Test
    public void leavingAndComingBackWhileARedeemIsSentSpendsThePointsOnce() throws Exception {
        signIn();
        org.robolectric.android.controller.ActivityController<RewardActivity> c = Robolectric.buildActivity(RewardActivity.class, new Intent(app, RewardActivity.class).putExtra("item_id", "OL1").putExtra("item_point", 115)).setup();
        RewardActivity r = c.get();
        Screen.awaitText(r, "Free Latte");
        rowWithText(r, "Free Latte", R.id.name).findViewById(R.id.redeem).performClick();
        AlertDialog confirm = awaitDialog("Use 50 points for Free Latte?");
        synchronized (server) { // the server answers once the user is back
            yes(confirm);
            shadowOf(android.os.Looper.getMainLooper()).idle(); // the request is sent
            c.pause().stop().restart().start().resume();
        }
        Backend.await(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d.isShowing() && d.findViewById(R.id.tv_were_success) != null;
        });
        assertEquals("65", balance(points(new Intent())));
    }

    @Test
    public void rewardOutOfPeriodCannotBeRedeemedAndNotEnoughPointsIsRefused() throws Exception {
        signIn();
        RewardActivity r = start(RewardActivity.class, new Intent(app, RewardActivity.class).putExtra("item_id", "OL1").putExtra("item_point", 115));
        Screen.awaitText(r, "New Year Cake");
        assertFalse(rowWithText(r, "New Year Cake", R.id.name).findViewById(R.id.redeem).isEnabled());
        rowWithText(r, "Coffee Mug", R.id.name).findViewById(R.id.redeem).performClick();
        awaitDialog("You do not have enough points.");
    }
}
