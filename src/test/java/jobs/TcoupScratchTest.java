package jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import androidx.test.core.app.ApplicationProvider;

import app.config.ApiConfig;
import app.task.SyncCardsTask;
import app.testing.Backend;
import app.testing.Screen;
import app.util.CardApi;

import com.synera.cards.client.*;
import com.synera.cards.client.newhome.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TcoupScratchTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        Backend.pointApp();
        app = ApplicationProvider.getApplicationContext();
        ShadowLog.stream = System.out;
        LoginActivity l = Backend.signIn("demo@example.com", "demo1234", false);
        String type = app.getString(R.string.account_type);
        if (android.accounts.AccountManager.get(app).getAccountsByType(type).length == 0) {
            shadowOf(l).setCurrentFocus(l.findViewById(R.id.login_input_password));
            l.findViewById(R.id.login_button_login).performClick();
            Backend.await(() -> android.accounts.AccountManager.get(app).getAccountsByType(type).length > 0);
        }
        new CardApi(app, ApiConfig.DEFAULT).subscribeOnlineCard("OL2", null);
        Bundle done = new Bundle();
        new SyncCardsTask(app, null).execute(done);
        Backend.await(() -> done.containsKey("task"));
    }

    private void dump(String tag, Activity a) throws Exception {
        Thread.sleep(1500);
        Backend.await(() -> true);
        Thread.sleep(1000);
        Backend.await(() -> true);
        System.out.println("SCREEN " + tag + " " + Screen.texts(a));
        Intent n;
        while ((n = shadowOf(a).getNextStartedActivity()) != null) System.out.println("NEXT " + tag + " " + n + " " + n.getExtras());
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        System.out.println("DIALOG " + tag + " " + d + (d instanceof android.app.AlertDialog ? " MSG " + shadowOf((android.app.AlertDialog) d).getMessage() : ""));
    }

    private <T extends Activity> T open(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    @Test
    public void ticket() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        PointList p = open(PointList.class, new Intent(app, PointList.class).putExtra("card_id", "OL1"));
        Backend.await(() -> ((android.widget.TextView) p.findViewById(R.id.point_point)).getText().length() > 0);
        while (shadowOf(app).getNextStartedActivity() != null) { }
        p.findViewById(R.id.point_get_buttonn).performClick();
        Intent scan = shadowOf(p).getNextStartedActivity();
        System.out.println("SCAN " + scan + " " + scan.getExtras() + " frags " + p.getSupportFragmentManager().getFragments());
        Intent n; while ((n = shadowOf(app).getNextStartedActivity()) != null) System.out.println("MORE " + n);
        System.out.println("NEXTFR " + shadowOf(p).getNextStartedActivityForResult().requestCode);
        shadowOf(p).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("code", "TK1001"));
        dump("ticket", p);
    }

    @Test
    public void xcoupons() throws Exception {
        CouponList l = open(CouponList.class, new Intent(app, CouponList.class).putExtra("card_id", "OL1").putExtra("custom_name", "Coupons"));
        dump("couponlist", l);
        CouponActivity c = open(CouponActivity.class, new Intent(app, CouponActivity.class).putExtra("feedid", "501").putExtra("cardid", "OL1"));
        dump("coupon501", c);
    }

    @Test
    public void xpoints() throws Exception {
        PointList l = open(PointList.class, new Intent(app, PointList.class).putExtra("card_id", "OL1").putExtra("custom_name", "Points"));
        dump("pointlist", l);
        RewardActivity r = open(RewardActivity.class, new Intent(app, RewardActivity.class).putExtra("item_id", "OL1").putExtra("item_point", 115));
        dump("rewards", r);
    }

    @Test
    public void xcredits() throws Exception {
        CreditList l = open(CreditList.class, new Intent(app, CreditList.class).putExtra("card_id", "OL2").putExtra("custom_name", "Credits"));
        dump("creditlist", l);
        CreditsActivity c = open(CreditsActivity.class, new Intent(app, CreditsActivity.class).putExtra("cardid", "OL2").putExtra("cdid", "11"));
        dump("credit11", c);
    }
}
