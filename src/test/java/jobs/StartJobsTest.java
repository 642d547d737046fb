package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.test.core.app.ApplicationProvider;

import app.testing.Backend;
import app.testing.Screen;

import com.synera.cards.client.MApplication;
import com.synera.cards.client.RouteToCardActivity;
import com.synera.cards.client.WelcomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.List;

/** The start and the backend stand-in, through the app's own code. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        Backend.pointApp();
        context = ApplicationProvider.getApplicationContext();
    }

    @Test
    public void launcherShowsWelcomeWithSignInNewAccountAndFacebookButtons() throws Exception {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(WelcomeActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(context instanceof MApplication);
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        List<String> screen = Screen.texts(welcome);
        assertTrue(screen.toString(), screen.contains("[Sign in]"));
        assertTrue(screen.toString(), screen.contains("[Create a new account]"));
        assertTrue(screen.toString(), screen.contains("[Continue with Facebook]"));
    }

    @Test
    public void deepLinkWithoutAccountOpensWelcome() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("cards://card/OL1"));
        RouteToCardActivity route = Robolectric.buildActivity(RouteToCardActivity.class, link).setup().get();
        Intent next = Shadows.shadowOf(route).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(route.isFinishing());
    }

    @Test
    public void deepLinkWithAccountOpensTheCardPageAndOneWithoutACardOnlyCloses() throws Exception {
        Backend.signIn();
        while (Shadows.shadowOf((android.app.Application) context).getNextStartedActivity() != null) { } // the card list that signing in opens
        RouteToCardActivity route = Robolectric.buildActivity(RouteToCardActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("cards://card/OL1"))).setup().get();
        assertEquals("1", Shadows.shadowOf(route).getNextStartedActivity().getStringExtra("extra.id"));
        route = Robolectric.buildActivity(RouteToCardActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("cards://card"))).setup().get();
        assertNull(Shadows.shadowOf(route).getNextStartedActivity());
        assertTrue(route.isFinishing());
    }
}
