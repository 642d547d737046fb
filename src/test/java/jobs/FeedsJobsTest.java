package jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import androidx.test.core.app.ApplicationProvider;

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

/** Issue 13: feeds, comments, card notes, helpdesk, news, full-screen images. */
@RunWith(RobolectricTestRunner.class)
public class FeedsJobsTest {
    private Application app;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.pointApp();
        app = ApplicationProvider.getApplicationContext();
        ShadowLog.stream = System.out;
        Backend.signIn();
        Bundle done = new Bundle();
        new SyncCardsTask(app, null).execute(done);
        Backend.await(() -> done.containsKey("task"));
    }

    @Test
    public void explore() throws Exception {
        Intent i = new Intent(app, CardHomeActivity.class).putExtra("card_id", "OL1");
        CardHomeActivity home = Robolectric.buildActivity(CardHomeActivity.class, i).setup().get();
        Thread.sleep(2000);
        Backend.await(() -> true);
        System.out.println("SCREEN " + Screen.texts(home));
        Intent n;
        while ((n = shadowOf(home).getNextStartedActivity()) != null) System.out.println("NEXT " + n + " " + n.getExtras());
    }
}
