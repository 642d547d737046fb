package jobs;

import static jobs.ShopJobsTest.cartCount;
import static jobs.ShopJobsTest.dialogText;
import static jobs.ShopJobsTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import app.testing.Backend;
import app.testing.Screen;
import app.util.CardApi;
import app.util.ContextUtils;

import co.omise.android.api.Client;

import com.synera.cards.client.CheckoutActivity;
import com.synera.cards.client.CreditCardActivity;
import com.synera.cards.client.LinePayActivity;
import com.synera.cards.client.LineSandboxActivity;
import com.synera.cards.client.OrderHistoryActivity;
import com.synera.cards.client.R;
import com.synera.cards.client.models.LineResponse;
import com.synera.cards.client.models.OrderNGViewmodel;
import com.synera.cards.client.newhome.ShopList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Locale;

/** Order history and detail, reorder, LINE Pay, bank-transfer QR, card payment (card OL2). */
@RunWith(RobolectricTestRunner.class)
public class OrdersJobsTest {
    private Context context;
    private CardApi api;

    @Before
    public void setUp() throws Exception {
        Backend.pointApp();
        context = ApplicationProvider.getApplicationContext();
        api = ShopJobsTest.joinShopCard(context);
    }

    @After
    public void tearDown() {
        Client.setPaid(false);
    }

    /** The shop of OL2, where the order screens are reached from (it sets up the shared cart model). */
    private ShopList shop() {
        Intent intent = new Intent(context, ShopList.class).putExtra("card_arg", "OL2");
        return Robolectric.buildActivity(ShopList.class, intent).setup().get();
    }

    private OrderHistoryActivity order(String id, boolean showDialog) {
        Intent intent = new Intent(context, OrderHistoryActivity.class).putExtra("arg_cardid", "OL2")
                .putExtra("arg_orderid", id).putExtra("arg_showdialog", showDialog);
        return Robolectric.buildActivity(OrderHistoryActivity.class, intent).setup().get();
    }

    private static Intent next(Activity a) throws Exception {
        Backend.await(() -> Shadows.shadowOf(a).peekNextStartedActivity() != null);
        return Shadows.shadowOf(a).getNextStartedActivity();
    }

    private static void clickButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
    }

    @Test
    public void orderHistoryListsOrdersAndDetailShowsStatusItemsAndTracking() throws Exception {
        ShopList shop = shop();
        shop.findViewById(R.id.create_bar_myorders).performClick();
        Backend.await(() -> screen(shop).contains("Completed"));
        assertTrue(screen(shop), screen(shop).contains("Waiting for payment"));
        RecyclerView list = shop.findViewById(R.id.order_list);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent detail = next(shop);
        assertEquals("90001", detail.getStringExtra("arg_orderid"));
        OrderHistoryActivity history = Robolectric.buildActivity(OrderHistoryActivity.class, detail).setup().get();
        Backend.await(() -> screen(history).contains("Order ID:90001"));
        String s = screen(history);
        assertTrue(s, s.contains("Completed") && s.contains("The Demo Novel") && s.contains("TH0123456789") && s.contains("Courier"));
    }

    @Test
    public void reorderPutsOrderItemsInCartAndOpensCheckout() throws Exception {
        shop();
        OrderHistoryActivity history = order("90001", false);
        Backend.await(() -> history.findViewById(R.id.payment_reorder_group).getVisibility() == View.VISIBLE);
        history.findViewById(R.id.payment_reorder_button).performClick();
        assertEquals(CheckoutActivity.class.getName(), next(history).getComponent().getClassName());
        assertEquals(1, cartCount(api));
    }

    @Test
    public void linePayPaysPendingOrderThroughSandboxPageAndOpensItsHistory() throws Exception {
        shop();
        api.updateCart(1, 1L, "OL2", "301");
        LineResponse placed = api.placeLineOrder("OL2", "", "", "3", "1", "");
        String orderId = Uri.parse(placed.return_uri).getQueryParameter("order_id");
        PackageInfo line = new PackageInfo();
        line.packageName = "jp.naver.line.android";
        line.versionCode = 230;
        Shadows.shadowOf(context.getPackageManager()).installPackage(line);
        OrderHistoryActivity history = order(orderId, false);
        Backend.await(() -> history.findViewById(R.id.line_payment_button).getVisibility() == View.VISIBLE);
        history.findViewById(R.id.line_payment_button).performClick();
        LinePayActivity pay = Robolectric.buildActivity(LinePayActivity.class, next(history)).setup().get();
        Intent page = next(pay);
        assertEquals(LineSandboxActivity.class.getName(), page.getComponent().getClassName());
        LineSandboxActivity sandbox = Robolectric.buildActivity(LineSandboxActivity.class, page).setup().get();
        WebView web = sandbox.findViewById(R.id.web);
        String back = OrderNGViewmodel.getInstance().getLineResponse().getValue().return_uri;
        Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, back);
        assertTrue(sandbox.isFinishing());
        Shadows.shadowOf(pay).receiveResult(page, Activity.RESULT_OK, Shadows.shadowOf(sandbox).getResultIntent());
        Intent opened = next(pay);
        assertEquals(OrderHistoryActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(orderId, opened.getStringExtra("arg_orderid"));
        assertEquals("P", api.getOrderDetail("OL2", orderId, "false").status_cart);
    }

    @Test
    public void linePayWithoutLineAppAsksToInstallItAndLeavesOrderUnpaid() throws Exception {
        shop();
        api.updateCart(1, 1L, "OL2", "301");
        String orderId = Uri.parse(api.placeLineOrder("OL2", "", "", "3", "1", "").return_uri).getQueryParameter("order_id");
        OrderHistoryActivity history = order(orderId, false);
        Backend.await(() -> history.findViewById(R.id.line_payment_button).getVisibility() == View.VISIBLE);
        history.findViewById(R.id.line_payment_button).performClick();
        LinePayActivity pay = Robolectric.buildActivity(LinePayActivity.class, next(history)).setup().get();
        Backend.await(() -> dialogText().contains(context.getString(R.string.linepay_confirm)));
        clickButton(AlertDialog.BUTTON_POSITIVE);
        Intent store = next(pay);
        assertEquals("market://details?id=jp.naver.line.android", store.getDataString());
        assertEquals("N", api.getOrderDetail("OL2", orderId, "false").status_cart);
    }

    @Test
    public void bankTransferOrderShowsQrAmountAndAccount() throws Exception {
        shop();
        api.updateCart(2, 1L, "OL2", "303");
        CheckoutActivity checkout = ShopJobsTest.reviewWithPayment(context, 1); // PromptPay
        checkout.findViewById(R.id.review_shipment_method).performClick();
        ShopJobsTest.clickChoice(1); // Courier, a fee of 50
        checkout.findViewById(R.id.paynow).performClick();
        OrderHistoryActivity history = Robolectric.buildActivity(OrderHistoryActivity.class, next(checkout)).setup().get();
        Backend.await(() -> history.getSupportFragmentManager().findFragmentByTag("popup_info") != null);
        DialogFragment qr = (DialogFragment) history.getSupportFragmentManager().findFragmentByTag("popup_info");
        Backend.await(() -> dialogText().contains("0812345678"));
        String s = dialogText();
        assertTrue(s, s.contains("Demo Book Shop Co., Ltd.") && s.contains("THB 168") && s.contains("Valid until")); // 2 x 59 + 50
        List<String> order = Screen.texts(history);
        assertEquals("THB 168", order.get(order.indexOf(context.getString(R.string.order_total)) + 1));
        assertTrue(qr.getView().findViewById(R.id.save_qr).isEnabled());
        assertEquals("N", api.getOrderDetail("OL2", history.getIntent().getStringExtra("arg_orderid"), "false").status_cart);
    }

    @Test
    public void bankQrPastItsExpiryReloadsOrderAndShowsNewQr() throws Exception {
        shop();
        OrderHistoryActivity history = order("90002", true); // seed: unpaid PromptPay order whose QR has expired
        Backend.await(() -> {
            long expiry = Long.parseLong(api.getOrderDetail("OL2", "90002", "false").paymentMethods.get(1).values.get(4));
            return expiry > System.currentTimeMillis() / 1000 + 600
                    && dialogText().contains("Valid until " + ContextUtils.formatDateTimeSeconds(expiry, Locale.getDefault()));
        });
        assertTrue(screen(history), screen(history).contains("Waiting for payment"));
    }

    @Test
    public void cardPaymentStaysUnpaidUntilCardServiceChargesTheCard() throws Exception {
        shop();
        api.updateCart(1, 1L, "OL2", "303");
        CheckoutActivity checkout = ShopJobsTest.reviewWithPayment(context, 3); // Credit card
        checkout.findViewById(R.id.paynow).performClick();
        Intent form = Shadows.shadowOf(checkout).getNextStartedActivityForResult().intent;
        CreditCardActivity card = Robolectric.buildActivity(CreditCardActivity.class, form).setup().get();
        ((EditText) card.findViewById(R.id.card_name)).setText("Demo User");
        ((EditText) card.findViewById(R.id.card_number)).setText("4242 4242 4242 4242");
        ((EditText) card.findViewById(R.id.card_expiry_month)).setText("12");
        ((EditText) card.findViewById(R.id.card_expiry_year)).setText("30");
        ((EditText) card.findViewById(R.id.card_cvv)).setText("123");
        card.findViewById(R.id.paynow).performClick();
        assertTrue(dialogText(), dialogText().contains("Pay with the card ending in 4242?"));
        clickButton(AlertDialog.BUTTON_POSITIVE);
        Backend.await(() -> dialogText().contains("unpaid"));
        assertEquals(2, api.getCartOrders("OL2").data.size());
        assertEquals(1, cartCount(api));

        Client.setPaid(true);
        card.findViewById(R.id.paynow).performClick();
        clickButton(AlertDialog.BUTTON_POSITIVE);
        Backend.await(() -> dialogText().contains("Payment successful."));
        assertEquals("P", api.getCartOrders("OL2").data.get(0).status);
        assertEquals(0, cartCount(api));
    }
}
