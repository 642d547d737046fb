package app.testing;

import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import androidx.test.core.app.ApplicationProvider;

import androidx.work.impl.WorkManagerImpl;

import app.config.ApiConfig;
import app.task.SyncCardsTask;
import app.util.CardApi;
import app.util.CardDatabaseHelper;

import com.bumptech.glide.Glide;
import com.synera.cards.client.LoginActivity;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.services.AccountAuthenticatorService;
import com.synera.cards.client.R;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Starts the stub backend in-process on a free loopback port and points the app at it through its own settings. */
public final class Backend {
    private static StubServer server;

    private Backend() {
    }

    /**
     * A fresh server (seed data only), written into the app's "debugconfig" settings (baseurl, clientbaseurl,
     * baseloginurl); then the app's start runs again, as after DebugActivity's apply, so every base follows them.
     */
    public static synchronized StubServer pointApp() throws Exception {
        if (server != null) {
            server.stop();
        }
        server = StubServer.start(0);
        Application app = ApplicationProvider.getApplicationContext();
        // Robolectric leaves the device id unset; a device always has one (CardApi sends it as "uuid").
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device-1");
        app.getSharedPreferences("debugconfig", Context.MODE_PRIVATE).edit()
                .putString("baseurl", server.baseUrl())
                .putString("clientbaseurl", server.baseUrl())
                .putString("baseloginurl", server.baseUrl())
                .commit();
        freshProcess(app);
        app.onCreate();
        return server;
    }

    /**
     * Each test is a new app process, but static singletons outlive it here (the card database helper, the
     * authenticator, WorkManager, Glide, holding the last test's app and data): drop them, so this test's provider
     * and the app's start make their own. A device names the app's process after its package; Robolectric leaves it
     * null, and WorkManager then runs no work.
     */
    private static void freshProcess(Application app) throws Exception {
        for (Object[] f : new Object[][]{{CardDatabaseHelper.class, "instance"},
                {AccountAuthenticatorService.class, "authenticator"},
                {WorkManagerImpl.class, "sDefaultInstance"}, {WorkManagerImpl.class, "sDelegatedInstance"}}) {
            Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        app.getApplicationInfo().processName = app.getPackageName();
        Robolectric.setupContentProvider(CardProvider.class, app.getString(R.string.account_authority));
        Glide.tearDown();
    }

    /** Runs the main looper while background work (tasks, HTTP calls) goes on, until the condition holds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting");
    }

    /** The seed user signs in through the app's own sign-in screen; returns once the account is added. */
    public static LoginActivity signIn() throws Exception {
        return signIn("demo@example.com", "demo1234", true);
    }

    /** The seed user signs in, joins the given cards, then the card list syncs as the card list screen does. */
    public static void signInAndSync(String... join) throws Exception {
        signIn();
        Context app = ApplicationProvider.getApplicationContext();
        for (String card : join) new CardApi(app, ApiConfig.DEFAULT).subscribeOnlineCard(card, null);
        Bundle done = new Bundle();
        new SyncCardsTask(app, null).execute(done); // the app's own foreground sync fills the card list
        await(() -> done.containsKey("task"));
    }

    public static LoginActivity signIn(String user, String pass, boolean waitForAccount) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_input_username)).setText(user);
        EditText password = login.findViewById(R.id.login_input_password);
        password.setText(pass);
        password.requestFocus();
        // Robolectric reports the focused view only as set on the activity's shadow; sign-in needs one.
        Shadows.shadowOf(login).setCurrentFocus(password);
        login.findViewById(R.id.login_button_login).performClick();
        if (waitForAccount) {
            Context context = ApplicationProvider.getApplicationContext();
            String type = context.getString(R.string.account_type);
            // Done when the account is added and carries the token the sign-in stored (CardApi.findToken sends
            // no token while the two differ).
            await(() -> {
                android.accounts.Account[] accounts = AccountManager.get(context).getAccountsByType(type);
                String token = accounts.length > 0 ? AccountManager.get(context).getUserData(accounts[0], "token") : null;
                return token != null && token.equals(
                        android.preference.PreferenceManager.getDefaultSharedPreferences(context).getString("token", null));
            });
        }
        return login;
    }
}
