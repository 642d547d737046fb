package jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import app.testing.Backend;
import app.testing.Screen;

import com.synera.cards.client.CreditsActivity;
import com.synera.cards.client.R;
import com.synera.cards.client.newhome.CreditList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** A card's credits, their history, paying with a pending code, and top-up. */
@RunWith(RobolectricTestRunner.class)
public class CreditsJobsTest {
    private Application app;

    /** The seed user signs in, joins OL2 (the credits card) and syncs. */
    @Before
    public void setUp() throws Exception {
        Backend.pointApp();
        app = ApplicationProvider.getApplicationContext();
        Backend.signInAndSync("OL2");
        while (shadowOf(app).getNextStartedActivity() != null) { }
    }

    /** CreditsActivity as CreditsAdapter (cardid, cdid) or the card's QR (plus code) opens it, once its history shows. */
    private CreditsActivity credit(String cdid, String code) throws Exception {
        Intent i = new Intent(app, CreditsActivity.class).putExtra("cardid", "OL2").putExtra("cdid", cdid).putExtra("code", code);
        CreditsActivity c = Robolectric.buildActivity(CreditsActivity.class, i).setup().get();
        Backend.await(() -> c.findViewById(R.id.listview) != null && c.findViewById(R.id.listview).getVisibility() == View.VISIBLE
                && ((RecyclerView) c.findViewById(R.id.listview)).getAdapter() != null);
        return c;
    }

    /** The showing dialog whose message (androidx or android.app) contains the text. */
    private android.app.Dialog dialog(String text) {
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            TextView m = d.findViewById(android.R.id.message);
            if (d.isShowing() && m != null && m.getText().toString().contains(text)) return d;
        }
        return null;
    }

    private android.app.Dialog awaitDialog(String text) throws Exception {
        Backend.await(() -> dialog(text) != null);
        return dialog(text);
    }

    private void click(android.app.Dialog d, int which) {
        if (d instanceof AlertDialog) ((AlertDialog) d).getButton(which).performClick();
        else ((android.app.AlertDialog) d).getButton(which).performClick();
    }

    private View row(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
            return v;
        }
        if (!(v instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View r = row(((ViewGroup) v).getChildAt(i), text);
            if (r != null) return r;
        }
        return null;
    }

    private CreditsActivity openBuyMenu() throws Exception {
        CreditsActivity c = credit("11", null);
        Backend.await(() -> shadowOf(c).getOptionsMenu().findItem(R.id.action_buy_credit).isVisible());
        shadowOf(c).clickMenuItem(R.id.action_buy_credit);
        Screen.awaitText(c, "Top up 100");
        return c;
    }

    private void installLine() {
        PackageInfo line = new PackageInfo();
        line.packageName = "jp.naver.line.android";
        line.versionCode = 300;
        shadowOf(app.getPackageManager()).installPackage(line);
    }

    @Test
    public void creditListShowsTheCardsCreditsAndOpensOne() throws Exception {
        CreditList list = Robolectric.buildActivity(CreditList.class,
                new Intent(app, CreditList.class).putExtra("card_id", "OL2").putExtra("custom_name", "Credits")).setup().get();
        Screen.awaitText(list, "Book Credit");
        assertTrue(Screen.texts(list).containsAll(List.of("Credits", "200", "THB", "Gift Credit")));
        row(list.getWindow().getDecorView(), "Book Credit").performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(CreditsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("OL2", open.getStringExtra("cardid"));
        assertEquals("11", open.getStringExtra("cdid"));
    }

    @Test
    public void creditDetailShowsBalanceAndUsageHistory() throws Exception {
        CreditsActivity c = credit("11", null);
        Screen.awaitText(c, "Top up");
        assertEquals("Book Credit", c.getSupportActionBar().getTitle());
        assertTrue(Screen.texts(c).toString(), Screen.texts(c).containsAll(List.of("200", "THB", "C90001", "+200")));
    }

    @Test
    public void pendingCreditCodeIsPaidAfterConfirmation() throws Exception {
        List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e)); // on a device this ends the app
        try {
            CreditsActivity c = credit("11", "ldcd://UD:9000002:11:50:Coffee");
            Screen.awaitText(c, "Top up");
            click(awaitDialog("Confirm using 50 THB for Coffee ?"), DialogInterface.BUTTON_POSITIVE);
            awaitDialog("The credits were used successfully.");
            Screen.awaitText(c, "Coffee");
            Screen.awaitText(c, "150");
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(List.of(), crashes);
    }

    @Test
    public void pendingCreditCodeAboveTheBalanceIsRefused() throws Exception {
        CreditsActivity c = credit("11", "ldcd://UD:9000002:11:500:Books");
        Screen.awaitText(c, "Top up");
        click(awaitDialog("Confirm using 500 THB for Books ?"), DialogInterface.BUTTON_POSITIVE);
        awaitDialog("You do not have enough Book Credit.");
        assertTrue(Screen.texts(credit("11", null)).contains("200"));
    }

    @Test
    public void creditCodeWithoutAnAmountAsksForOneAndTakesOnlyAPositiveAmount() throws Exception {
        CreditsActivity c = credit("11", "ldcd://UD:c1:11"); // the card's QR as the card home scans it
        Backend.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.msg_amount) != null);
        android.app.Dialog ask = ShadowDialog.getLatestDialog();
        TextView amount = ask.findViewById(R.id.msg_amount);
        amount.setText("0");
        assertFalse(((AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        amount.setText("30");
        click(ask, DialogInterface.BUTTON_POSITIVE);
        awaitDialog("The credits were used successfully.");
        Screen.awaitText(c, "170");
    }

    @Test
    public void topUpListsPricesCreatesTheOrderAndOpensItsPaymentPage() throws Exception {
        installLine();
        CreditsActivity c = openBuyMenu();
        assertEquals("Purchase Book Credit", c.getSupportActionBar().getTitle());
        assertTrue(Screen.texts(c).containsAll(List.of("Top up 500 (+50 bonus)", "+550 THB")));
        row(c.getWindow().getDecorView(), "Top up 100").performClick();
        Backend.await(() -> shadowOf(c).peekNextStartedActivity() != null);
        Intent pay = shadowOf(c).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        assertTrue(pay.getDataString(), pay.getDataString().contains("linepay/pay?credit_order="));
    }

    @Test
    public void topUpOffersBothGatewaysAndWithoutLineAsksToInstallIt() throws Exception {
        CreditsActivity c = openBuyMenu();
        row(c.getWindow().getDecorView(), "Top up 500 (+50 bonus)").performClick();
        android.app.Dialog choose = ShadowDialog.getLatestDialog();
        assertEquals("Choose A payment method", ((TextView) choose.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Credit Card", ((AlertDialog) choose).getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        click(choose, DialogInterface.BUTTON_POSITIVE);
        click(awaitDialog("LINE is not installed. Install LINE to pay with LINE Pay?"), DialogInterface.BUTTON_POSITIVE);
        Backend.await(() -> shadowOf(c).peekNextStartedActivity() != null);
        assertEquals("market://details?id=jp.naver.line.android", shadowOf(c).getNextStartedActivity().getDataString());
    }

    @Test
    public void creditThatCannotBeBoughtHasNoBuyMenu() throws Exception {
        CreditsActivity c = credit("12", null);
        Screen.awaitText(c, "Gift Credit");
        assertFalse(shadowOf(c).getOptionsMenu().findItem(R.id.action_buy_credit).isVisible());
    }
}
