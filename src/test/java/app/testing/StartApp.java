package app.testing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The README's start command (not a test: surefire runs it only when named with -Dtest=StartApp): starts the
 * stub backend, launches the app from its manifest's launcher intent under Robolectric and prints the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        System.out.println("backend: " + Backend.pointApp().baseUrl());
        Context context = ApplicationProvider.getApplicationContext();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        System.out.println("application: " + context.getClass().getName());
        System.out.println("screen: " + activity.getClass().getSimpleName());
        for (String line : Screen.texts(activity)) {
            System.out.println("  " + line);
        }
        if (next != null) {
            System.out.println("then opens: " + next.getComponent());
        }
    }
}
