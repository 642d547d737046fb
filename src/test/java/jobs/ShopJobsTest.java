package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import app.config.ApiConfig;
import app.testing.Backend;
import app.testing.Screen;
import app.util.CardApi;

import com.synera.cards.client.CheckoutActivity;
import com.synera.cards.client.OrderDetailActivity;
import com.synera.cards.client.OrderHistoryActivity;
import com.synera.cards.client.R;
import com.synera.cards.client.models.CartUpdateResponse;
import com.synera.cards.client.models.Order;
import com.synera.cards.client.newhome.ShopList;
import com.synera.cards.client.newhome.ShopSearch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The shop of card OL2 (Book Shop): home, search, product detail, cart and checkout. */
@RunWith(RobolectricTestRunner.class)
public class ShopJobsTest {
    private Context context;
    private CardApi api;

    @Before
    public void setUp() throws Exception {
        Backend.pointApp();
        context = ApplicationProvider.getApplicationContext();
        api = joinShopCard(context);
    }

    /** The seed user signs in (LoginActivity), joins the shop card OL2, and the app's own sync stores it locally. */
    static CardApi joinShopCard(Context context) throws Exception {
        Backend.signIn();
        CardApi api = new CardApi(context, ApiConfig.BASE_URL);
        assertEquals("Success", api.subscribeOnlineCard("OL2", null));
        api.syncCards();
        Backend.await(() -> Shadows.shadowOf((android.app.Application) context).getNextStartedActivity() == null); // past the card list
        return api;
    }

    static String screen(Activity a) {
        return Screen.texts(a).toString();
    }

    /** Items in the server's cart of OL2, read back through the app's CardApi. */
    static int cartCount(CardApi api) {
        List<Order> items = api.getOrderDetail("OL2", "0", "false").orders;
        int n = 0;
        for (Order o : items == null ? new ArrayList<Order>() : items) n += o.numorder;
        return n;
    }

    /** Opens the review of the cart in checkout and picks the payment method at that index. */
    static CheckoutActivity reviewWithPayment(Context context, int payment) throws Exception {
        Intent intent = new Intent(context, CheckoutActivity.class).putExtra("cardid", "OL2").putExtra("cardname", "Book Shop");
        CheckoutActivity checkout = Robolectric.buildActivity(CheckoutActivity.class, intent).setup().get();
        Backend.await(() -> checkout.findViewById(R.id.paynow).isEnabled());
        checkout.findViewById(R.id.paynow).performClick();
        Backend.await(() -> screen(checkout).contains("Payment method"));
        checkout.findViewById(R.id.review_payment_method).performClick();
        clickChoice(payment);
        return checkout;
    }

    static void clickChoice(int index) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
    }

    static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        List<String> out = new ArrayList<>();
        if (d != null && d.isShowing()) collect(d.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    private static View row(Activity a, int listId, int position) {
        return ((RecyclerView) a.findViewById(listId)).findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void shopHomeListsProductsAndCategoriesTabListsCategories() throws Exception {
        Intent intent = new Intent(context, ShopList.class).putExtra("card_arg", "OL2").putExtra("custom_name", "Shop");
        ShopList shop = Robolectric.buildActivity(ShopList.class, intent).setup().get();
        Backend.await(() -> screen(shop).contains("Hot products, More, The Demo Novel, THB 350"));
        assertTrue(screen(shop), screen(shop).contains("Recommended for you, More, Kotlin for Kids"));
        shop.findViewById(R.id.create_bar_category).performClick();
        Backend.await(() -> screen(shop).contains("Stationery"));
        assertTrue(screen(shop), screen(shop).contains("Novels"));
    }

    @Test
    public void searchListsMatchingProductsAndKeepsKeywordInHistory() throws Exception {
        Intent intent = new Intent(context, ShopSearch.class).putExtra("card_arg", "OL2");
        ShopSearch search = Robolectric.buildActivity(ShopSearch.class, intent).setup().get();
        ((EditText) search.findViewById(R.id.msearch)).setText("kotlin");
        Backend.await(() -> screen(search).contains("Kotlin for Kids"));
        assertFalse(screen(search), screen(search).contains("The Demo Novel"));
        search.findViewById(R.id.msearch_button).performClick();
        ShopSearch again = Robolectric.buildActivity(ShopSearch.class, intent).setup().get();
        Backend.await(() -> screen(again).contains("kotlin"));
    }

    @Test
    public void productDetailAddToCartPutsItInServerCartAndShowsBadge() throws Exception {
        Intent intent = new Intent(context, ShopList.class).putExtra("card_arg", "OL2");
        ShopList shop = Robolectric.buildActivity(ShopList.class, intent).setup().get();
        Backend.await(() -> screen(shop).contains("Notebook A5"));
        row(shop, R.id.hot_list, 1).performClick();
        Intent detailIntent = Shadows.shadowOf(shop).getNextStartedActivity();
        OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class, detailIntent).setup().get();
        assertEquals("Notebook A5", detail.getSupportActionBar().getTitle().toString());
        detail.findViewById(R.id.add_order).performClick();
        Backend.await(() -> cartCount(api) == 1);
        Backend.await(() -> "1".equals(((TextView) detail.findViewById(R.id.txtCount)).getText().toString()));
    }

    @Test
    public void checkoutChangesQuantityPicksMethodsAndPlacesOrderIntoHistory() throws Exception {
        api.updateCart(1, 1L, "OL2", "303");
        api.updateCart(1, 1L, "OL2", "301");
        Intent intent = new Intent(context, CheckoutActivity.class).putExtra("cardid", "OL2").putExtra("cardname", "Book Shop");
        CheckoutActivity checkout = Robolectric.buildActivity(CheckoutActivity.class, intent).setup().get();
        Backend.await(() -> screen(checkout).contains("Notebook A5"));
        row(checkout, R.id.list, 0).findViewById(R.id.max_item).performClick();
        Backend.await(() -> cartCount(api) == 3);
        row(checkout, R.id.list, 1).findViewById(R.id.item_delete).performClick();
        Backend.await(() -> cartCount(api) == 2);
        ((EditText) checkout.findViewById(R.id.note_view)).setText("Ring twice");
        checkout.findViewById(R.id.paynow).performClick();
        Backend.await(() -> screen(checkout).contains("Cash on delivery"));
        checkout.findViewById(R.id.review_shipment_method).performClick();
        clickChoice(1);
        checkout.findViewById(R.id.paynow).performClick();
        Backend.await(() -> Shadows.shadowOf(checkout).peekNextStartedActivity() != null);
        Intent history = Shadows.shadowOf(checkout).getNextStartedActivity();
        assertEquals(OrderHistoryActivity.class.getName(), history.getComponent().getClassName());
        CartUpdateResponse order = api.getOrderDetail("OL2", history.getStringExtra("arg_orderid"), "false");
        assertEquals("P", order.status_cart);
        assertEquals("2", order.shipment_method);
        assertEquals("Ring twice", order.noted);
        assertEquals(2, order.orders.get(0).numorder);
        assertEquals(0, cartCount(api));
        api.updateCart(1, 1L, "OL2", "301");
        CheckoutActivity again = Robolectric.buildActivity(CheckoutActivity.class, intent).setup().get();
        Backend.await(() -> screen(again).contains("The Demo Novel"));
        assertEquals("", ((EditText) again.findViewById(R.id.note_view)).getText().toString());
    }

    @Test
    public void checkoutRefusesEmptyCartAndShowsServerRefusal() throws Exception {
        Intent intent = new Intent(context, CheckoutActivity.class).putExtra("cardid", "OL2").putExtra("cardname", "Book Shop");
        CheckoutActivity empty = Robolectric.buildActivity(CheckoutActivity.class, intent).setup().get();
        Backend.await(() -> screen(empty).contains("No items"));
        assertFalse(empty.findViewById(R.id.paynow).isEnabled());
        api.updateCart(1, 1L, "OL2", "301");
        CheckoutActivity checkout = reviewWithPayment(context, 4); // Book Credit: 200 left, the novel costs 350
        checkout.findViewById(R.id.paynow).performClick();
        Backend.await(() -> dialogText().contains("Not enough Book Credit"));
        assertEquals(1, cartCount(api));
    }
}
