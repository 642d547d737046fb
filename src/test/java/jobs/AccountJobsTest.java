package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.preference.PreferenceFragmentCompat;
import androidx.test.core.app.ApplicationProvider;

import app.config.ApiConfig;
import app.testing.Backend;
import app.testing.Screen;
import app.util.CardApi;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.synera.cards.client.*;
import com.synera.cards.client.services.AccountAuthenticatorService;
import com.synera.cards.client.services.CheckVersionService;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;

/** The account jobs, from their screens, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private Application app;
    private StubServer server;
    private AccountManager am;
    private String type;

    @Before
    public void setUp() throws Exception {
        server = Backend.pointApp();
        app = ApplicationProvider.getApplicationContext();
        am = AccountManager.get(app);
        type = app.getString(R.string.account_type);
    }

    private Account[] accounts() { return am.getAccountsByType(type); }

    private SharedPreferences prefs() { return PreferenceManager.getDefaultSharedPreferences(app); }

    /** The activity started last (Robolectric hands the latest first). */
    private static Intent lastStarted(Activity a) { return shadowOf(a).getNextStartedActivity(); }

    private static String cls(Intent i) { return i == null ? null : i.getComponent().getClassName(); }

    /** The user fills and sends the stub server's web form; returns the custom-scheme URL its answer goes to. */
    private static String submit(String pageUrl, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(pageUrl).openConnection();
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) { o.write(form.getBytes(StandardCharsets.UTF_8)); }
        String html = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("href=\"((synera|cardhost)://[^\"]+)\"").matcher(html);
        assertTrue(html, m.find());
        return m.group(1);
    }

    /** The page's WebView reaches url: the screen's own WebViewClient sees it start. */
    private static WebView reach(Activity a, String url) {
        WebView web = a.findViewById(R.id.webview);
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        return web;
    }

    private static String loaded(Activity a) { return shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadedUrl(); }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /** The authenticator as the system binds it (its static instance is reset: each test has a new app). */
    private static AbstractAccountAuthenticator authenticator() throws Exception {
        java.lang.reflect.Field f = AccountAuthenticatorService.class.getDeclaredField("authenticator");
        f.setAccessible(true);
        f.set(null, null);
        Robolectric.buildService(AccountAuthenticatorService.class).create().get()
                .onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT));
        return (AbstractAccountAuthenticator) f.get(null);
    }

    @Test
    public void signInWithPasswordAddsAccountStoresTokenAndOpensCardList() throws Exception {
        LoginActivity login = Backend.signIn();
        Account account = accounts()[0];
        assertEquals("demo@example.com", account.name);
        assertEquals("1001", am.getUserData(account, "uid"));
        String token = am.getUserData(account, "token");
        assertTrue(token.length() > 5);
        assertEquals(token, prefs().getString("token", null));
        assertEquals(MycardsActivity.class.getName(), cls(lastStarted(login)));
        assertTrue(login.isFinishing());
    }

    @Test
    public void signInWithWrongPasswordShowsServerMessageAndAddsNoAccount() throws Exception {
        LoginActivity login = Backend.signIn("demo@example.com", "wrong", false);
        Backend.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals("Invalid username or password", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(0, accounts().length);
        assertNull(lastStarted(login));
    }

    @Test
    public void registerThroughWebPageAddsAccountAndOpensCardList() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.welcome_button_newaccount).performClick();
        IntentForResult req = shadowOf(welcome).getNextStartedActivityForResult();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, req.intent).setup().get();
        assertTrue(loaded(register).startsWith(server.baseUrl() + "register?uuid="));
        reach(register, submit(loaded(register), "email=nina@example.com&password=secret1&fname=Nina&lname=New&consent=Y"));
        assertTrue(register.isFinishing());
        shadowOf(welcome).receiveResult(req.intent, Activity.RESULT_OK, shadowOf(register).getResultIntent());
        Account account = accounts()[0];
        assertTrue(am.getUserData(account, "token").length() > 5);
        assertEquals(MycardsActivity.class.getName(), cls(lastStarted(welcome)));
        assertTrue(new CardApi(app, ApiConfig.CARD_API).login("nina@example.com", "secret1").getBoolean("status"));
    }

    @Test
    public void forgotPasswordPageSetsNewPasswordAndSignsIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_button_forgot).performClick();
        IntentForResult req = shadowOf(login).getNextStartedActivityForResult();
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class, req.intent).setup().get();
        assertTrue(loaded(forgot).startsWith(server.baseUrl() + "forgotpassword"));
        reach(forgot, submit(loaded(forgot), "email=demo@example.com&password=newpass1"));
        shadowOf(login).receiveResult(req.intent, Activity.RESULT_OK, shadowOf(forgot).getResultIntent());
        assertEquals(1, accounts().length);
        assertEquals(MycardsActivity.class.getName(), cls(lastStarted(login)));
        CardApi api = new CardApi(app, ApiConfig.CARD_API);
        assertTrue(api.login("demo@example.com", "newpass1").getBoolean("status"));
        assertFalse(api.login("demo@example.com", "demo1234").getBoolean("status"));
    }

    @Test
    public void facebookSignInAddsAccountAndOpensCardList() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        LoginManager.getInstance().setPendingIdentity(new AccessToken("fb-token-1", "app", "fb501"), "fb@example.com");
        welcome.findViewById(R.id.authButton).performClick();
        Backend.await(() -> accounts().length > 0);
        assertTrue(am.getUserData(accounts()[0], "token").length() > 5);
        assertEquals(MycardsActivity.class.getName(), cls(lastStarted(welcome)));
    }

    @Test
    public void facebookSignInRefusedByServerCompletesProfileThenAddsAccount() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        LoginManager.getInstance().setPendingIdentity(new AccessToken("", "app", "fb777"), "ann@example.com");
        welcome.findViewById(R.id.authButton).performClick();
        Backend.await(() -> shadowOf(welcome).peekNextStartedActivity() != null);
        IntentForResult req = shadowOf(welcome).getNextStartedActivityForResult();
        assertEquals(ProfileActivity.class.getName(), cls(req.intent));
        assertEquals("fb:fb777::" + app.getString(R.string.app_id), req.intent.getStringExtra("socialtoken"));
        assertEquals(0, accounts().length);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, req.intent).setup().get();
        reach(profile, submit(loaded(profile), "email=ann@example.com&fname=Ann&lname=Fb"));
        shadowOf(welcome).receiveResult(req.intent, Activity.RESULT_OK, shadowOf(profile).getResultIntent());
        assertEquals("ann@example.com", accounts()[0].name);
    }

    /** Shop mode without consent: sign-in asks for consent; approving re-runs the card request and opens the card. */
    @Test
    public void consentApproveRerunsPendingCardRequestAndCloseSignsOut() throws Exception {
        app.getSharedPreferences("debugconfig", Context.MODE_PRIVATE).edit()
                .putBoolean("debugisshop", true).putString("debugappid", "coffeeclub").commit();
        prefs().edit().putBoolean("consentComplete", false).commit();
        LoginActivity login = Backend.signIn();
        IntentForResult req = shadowOf(login).getNextStartedActivityForResult();
        ConsentActivity consent = Robolectric.buildActivity(ConsentActivity.class, req.intent).setup().get();
        assertTrue(loaded(consent).startsWith(server.baseUrl() + "privateweb/consent?token="));
        WebView web = consent.findViewById(R.id.webview);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(server.baseUrl() + "privateweb/consent/approve"));
        assertTrue(consent.isFinishing());
        assertTrue(prefs().getBoolean("consentComplete", false));
        Backend.await(() -> WebActivity.class.getName().equals(cls(shadowOf(login).peekNextStartedActivity())));
        Intent card = lastStarted(login);
        assertEquals("1", card.getStringExtra("extra.id").replace("OL", ""));

        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ConsentActivity refuse = Robolectric.buildActivity(ConsentActivity.class).setup().get();
        WebView web2 = refuse.findViewById(R.id.webview);
        shadowOf(web2).getWebViewClient().shouldOverrideUrlLoading(web2, request(server.baseUrl() + "privateweb/consent/close"));
        Backend.await(() -> accounts().length == 0 && again.isFinishing());
    }

    @Test
    public void editProfileFromSettingsSavesOnServerAndReturns() throws Exception {
        Backend.signIn();
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        settings.findViewById(R.id.iv_avatar).performClick();
        IntentForResult req = shadowOf(settings).getNextStartedActivityForResult();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, req.intent).setup().get();
        assertTrue(loaded(profile).startsWith(server.baseUrl() + "editprofile/1001?"));
        reach(profile, submit(loaded(profile), "fname=Dana&lname=Demo&tel=0899&address=Here"));
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        assertTrue(profile.isFinishing());
        Intent check = shadowOf(profile).getNextStartedService();
        assertEquals(CheckVersionService.class.getName(), cls(check));
        Robolectric.buildService(CheckVersionService.class, check).create().startCommand(0, 1);
        Backend.await(() -> "Dana Demo".equals(prefs().getString("username", null)));
    }

    @Test
    public void logOutFromSettingsRemovesAccountAndAuthenticatorSignsOutOfServer() throws Exception {
        Backend.signIn();
        Account account = accounts()[0];
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.fm_content);
        fragment.findPreference("logout").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Backend.await(() -> accounts().length == 0);
        AbstractAccountAuthenticator auth = authenticator();
        assertTrue(auth.getAccountRemovalAllowed(null, account).getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
        assertNull(prefs().getString("token", null));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.synera.cards.client.LOGOUT".equals(i.getAction())));
        Intent add = auth.addAccount(null, type, null, null, null).getParcelable(AccountManager.KEY_INTENT);
        assertEquals(LoginActivity.class.getName(), cls(add));
    }

    @Test
    public void authenticatorRefusesSecondAccount() throws Exception {
        Backend.signIn();
        assertNull(authenticator().addAccount(null, type, null, null, null));
        Backend.await(() -> app.getString(R.string.MSG_ADD_OTHER_ACCOUNT_ERROR).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void settingsShowReferrerAndOpenAboutPage() throws Exception {
        Backend.signIn();
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.fm_content);
        assertEquals("00001001", fragment.findPreference("referer").getSummary().toString());
        fragment.findPreference("about").performClick();
        Intent about = lastStarted(settings);
        assertEquals(AboutActivity.class.getName(), cls(about));
        AboutActivity page = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        String url = shadowOf((WebView) page.findViewById(R.id.wv_about)).getLastLoadedUrl();
        assertEquals(server.baseUrl() + "en/about?app=1", url);
    }

    @Test
    public void myQrShowsReferrerAndQrOfUserAndDevice() throws Exception {
        Backend.signIn();
        MyqrActivity qr = Robolectric.buildActivity(MyqrActivity.class).setup().get();
        assertTrue(Screen.texts(qr).contains("Referrer: 00001001"));
        Bitmap bmp = ((android.graphics.drawable.BitmapDrawable) ((ImageView) qr.findViewById(R.id.qr_image)).getDrawable()).getBitmap();
        int[] px = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(px, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bmp.getWidth(), bmp.getHeight(), px)))).getText();
        assertEquals("un:1001:" + CardApi.getDeviceUuid(app), text);
    }

    @Test
    public void debugSettingsSaveBasesAndMockAccountSignsIn() throws Exception {
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
        Function<Integer, EditText> f = debug::findViewById;
        f.apply(R.id.baseurl).setText(server.baseUrl());
        f.apply(R.id.shopid).setText("bookshop");
        ((android.widget.Switch) debug.findViewById(R.id.switch2)).setChecked(true);
        f.apply(R.id.uuid).setText("dev-42");
        f.apply(R.id.token).setText("tok-42");
        f.apply(R.id.uid).setText("42");
        f.apply(R.id.username).setText("mock@example.com");
        debug.findViewById(R.id.button2).performClick();
        SharedPreferences config = app.getSharedPreferences("debugconfig", Context.MODE_PRIVATE);
        assertEquals(server.baseUrl(), config.getString("baseurl", null));
        assertEquals("bookshop", config.getString("debugappid", null));
        assertEquals("dev-42", prefs().getString("muuid", null));
        assertEquals("mock@example.com", accounts()[0].name);
        assertEquals("tok-42", am.getUserData(accounts()[0], "token"));
        assertEquals("tok-42", CardApi.findToken(app));
    }

    /** The forced-upgrade check stays in force: it blocks the welcome screen and signs out. */
    @Test
    public void forcedUpgradeFromVersionCheckBlocksWelcomeAndLogsOut() throws Exception {
        server.setSetting("force_upgrade", "Y");
        Backend.signIn();
        Robolectric.buildService(CheckVersionService.class).create().startCommand(0, 1);
        Backend.await(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> app.getString(R.string.action_logout).equals(i.getAction())));
        assertTrue(prefs().getBoolean("upgrade", false));
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), cls(dialog));
        shadowOf(app).clearNextStartedActivities();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, dialog).setup().get();
        assertNull(lastStarted(welcome));
        AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.alert_upgrade_version), shadowOf(upgrade).getTitle().toString());
        upgrade.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Backend.await(welcome::isFinishing);
        assertEquals("market://details?id=" + app.getPackageName(), lastStarted(welcome).getDataString());
    }
}
