package jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import androidx.test.core.app.ApplicationProvider;

import app.task.BaseTask;
import app.task.SyncCardsTask;
import app.testing.Backend;
import app.testing.Screen;

import com.synera.cards.client.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubserver.StubServer;

/** Issue 7: one card (card home, information, join, QR actions, plastic card, member card). */
@RunWith(RobolectricTestRunner.class)
public class CardHomeJobsTest {
    private Application app;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.pointApp();
        app = ApplicationProvider.getApplicationContext();
        signIn();
        ShadowLog.stream = System.out;
        Bundle done = new Bundle();
        new SyncCardsTask(app, null).execute(done);
        Backend.await(() -> done.containsKey("task"));
    }

    /** Backend.signIn, until LEAD's fix lands (ShadowActivity.getCurrentFocus needs setCurrentFocus). */
    private void signIn() throws Exception {
        LoginActivity l = Backend.signIn("demo@example.com", "demo1234", false);
        String type = app.getString(R.string.account_type);
        if (android.accounts.AccountManager.get(app).getAccountsByType(type).length == 0) {
            shadowOf(l).setCurrentFocus(l.findViewById(R.id.login_input_password));
            l.findViewById(R.id.login_button_login).performClick();
            Backend.await(() -> android.accounts.AccountManager.get(app).getAccountsByType(type).length > 0);
        }
    }

    private CardHomeActivity open(String cardId) {
        Intent i = new Intent(app, CardHomeActivity.class).putExtra("card_id", cardId).putExtra("onlinestatus", 0);
        return Robolectric.buildActivity(CardHomeActivity.class, i).setup().get();
    }

    @Test
    public void explore() throws Exception {
        CardHomeActivity home = open("OL1");
        Thread.sleep(2000);
        Backend.await(() -> true);
        System.out.println("SCREEN " + Screen.texts(home));
        Intent n;
        while ((n = shadowOf(home).getNextStartedActivity()) != null) System.out.println("NEXT " + n + " " + n.getExtras());
    }
}
