package jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.test.core.app.ApplicationProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.synera.cards.client.*;

import app.testing.Backend;
import app.testing.Screen;
import app.ui.StoreMapFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Branches, store map and the QR scanner, against the stub server's map search and pages. */
@RunWith(RobolectricTestRunner.class)
public class PlacesJobsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        Backend.pointApp();
        app = ApplicationProvider.getApplicationContext();
    }

    private Intent next() {
        Intent last = null, i;
        while ((i = shadowOf(app).getNextStartedActivity()) != null) last = i;
        return last;
    }

    private static int views(View v, int id) {
        int n = v.getId() == id && v.isShown() ? 1 : 0;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) n += views(((android.view.ViewGroup) v).getChildAt(i), id);
        return n;
    }

    @Test
    public void branchRowOpensTheStoreMapOnThatBranchAndShareHandsOnItsLink() throws Exception {
        Intent i = new Intent(app, BranchesActivity.class).putExtra("tags", "coffee").putExtra("cardid", "OL1");
        BranchesActivity branches = Robolectric.buildActivity(BranchesActivity.class, i).setup().get();
        Backend.await(() -> Screen.texts(branches).contains("Coffee Club Silom"));
        assertTrue(Screen.texts(branches).contains("Coffee Club Siam"));
        assertFalse(Screen.texts(branches).contains("Book Shop Siam"));
        View row = Screen.find(branches.getWindow().getDecorView(), "Coffee Club Silom");
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        Intent open = next();
        assertEquals(MapActivity.class.getName(), open.getComponent().getClassName());
        MapActivity map = Robolectric.buildActivity(MapActivity.class, open).setup().get();
        WebView web = map.findViewById(R.id.maplayout);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.contains("store_map.php?card_id=OL1&ooi=B102&locale="));
        String html = new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html, html.contains("Coffee Club Silom") && !html.contains("Coffee Club Siam"));
        shadowOf(map).clickMenuItem(R.id.action_share);
        assertEquals("javascript:android.onData(getStore())", shadowOf(web).getLastLoadedUrl());
        Matcher m = Pattern.compile("var store=(\\{.*?\\});function getStore\\(\\)\\{return store\\?JSON.stringify\\(store\\)").matcher(html);
        assertTrue(html, m.find());
        StoreMapFragment fragment = (StoreMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.mapcontainer);
        fragment.onData(m.group(1)); // what getStore() hands to window.android
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://map.synera.com/p/B102", share.getStringExtra(Intent.EXTRA_TEXT));
        assertNotNull(chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scanQrFromPickedImageReturnsItsText() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        QrScannerActivity scanner = Robolectric.buildActivity(QrScannerActivity.class).setup().get();
        BitMatrix qr = new QRCodeWriter().encode("ldcd://UC:c1:501", BarcodeFormat.QR_CODE, 300, 300);
        Bitmap bmp = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 300; x++) for (int y = 0; y < 300; y++) bmp.setPixel(x, y, qr.get(x, y) ? 0xff000000 : 0xffffffff);
        File png = new File(app.getCacheDir(), "qr.png");
        try (FileOutputStream out = new FileOutputStream(png)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, out); }
        shadowOf(scanner).clickMenuItem(R.id.action_chooseimage);
        Intent pick = next();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(scanner).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals("ldcd://UC:c1:501", shadowOf(scanner).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void typedCodeInScannerIsReturnedWhereNoCameraDetectorRuns() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        QrScannerActivity scanner = Robolectric.buildActivity(QrScannerActivity.class,
                new Intent(app, QrScannerActivity.class).putExtra("arg_title", "Scan ticket")).setup().get();
        assertEquals("Scan ticket", scanner.getSupportActionBar().getTitle());
        assertEquals(View.GONE, scanner.findViewById(R.id.preview).getVisibility());
        assertEquals(1, views(scanner.getWindow().getDecorView(), R.id.text_code));
        assertEquals(1, views(scanner.getWindow().getDecorView(), R.id.button_entercode));
        ((EditText) scanner.findViewById(R.id.text_code)).setText("TK1001");
        scanner.findViewById(R.id.button_entercode).performClick();
        ShadowActivity s = shadowOf(scanner);
        assertEquals(Activity.RESULT_OK, s.getResultCode());
        assertEquals("TK1001", s.getResultIntent().getStringExtra("code"));
        assertEquals("", s.getResultIntent().getStringExtra("result"));
    }
}
