package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.test.core.app.ApplicationProvider;

import app.config.ApiConfig;
import app.testing.Backend;
import app.testing.Screen;
import app.util.CardApi;

import com.synera.cards.client.R;
import com.synera.cards.client.newhome.ShopList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Issue 10: the shop of card OL2 (Book Shop). */
@RunWith(RobolectricTestRunner.class)
public class ShopJobsTest {
    private Context context;
    private CardApi api;

    @Before
    public void setUp() throws Exception {
        Backend.pointApp();
        context = ApplicationProvider.getApplicationContext();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        tmpSignIn();
        api = new CardApi(context, ApiConfig.BASE_URL);
        assertEquals("Success", api.subscribeOnlineCard("OL2", null));
        api.syncCards();
    }

    private void tmpSignIn() {
        Bundle b = new CardApi(context, ApiConfig.BASE_URL).login("demo@example.com", "demo1234");
        AccountManager am = AccountManager.get(context);
        Account a = new Account("demo@example.com", context.getString(R.string.account_type));
        am.addAccountExplicitly(a, "", null);
        am.setUserData(a, "token", b.getString("token"));
        am.setUserData(a, "uid", b.getString("uid"));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("token", b.getString("token")).commit();
    }

    @Test
    public void shopHomeShowsProductsForTheCard() throws Exception {
        Intent intent = new Intent(context, ShopList.class).putExtra("card_arg", "OL2").putExtra("custom_name", "Shop");
        ShopList shop = Robolectric.buildActivity(ShopList.class, intent).setup().get();
        try { Backend.await(() -> Screen.texts(shop).toString().contains("Notebook A5")); } finally {
        System.out.println("SCREEN " + Screen.texts(shop)); }
    }
}
