/*
 * Shows one order held by the OrderHistoryViewmodel instance: onCreateView binds views, wires
 * buttons and registers observers for errors, reorder results and order details, and each
 * successful details update redraws status, items, prices, payment and shipment. For transfer
 * orders not in status C or P, showPaymentDialog opens a BankQrDialogFragment and scheduleReload
 * arms a Timer that reloads the order at the payment expiry; each reload's update refreshes the
 * open dialog and re-arms the timer. The showDialog flag carries an open dialog across recreation:
 * onSaveInstanceState stores it, onCreateView dismisses the restored copy, and the next matching
 * update opens a fresh one.
 */
package app.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import app.config.ApiConfig;
import app.util.ContextUtils;
import app.util.GlideHelper;

import com.synera.cards.client.CheckoutActivity;
import com.synera.cards.client.LinePayActivity;
import com.synera.cards.client.OrderHistoryActivity;
import com.synera.cards.client.R;
import com.synera.cards.client.models.CartUpdateResponse;
import com.synera.cards.client.models.Order;
import com.synera.cards.client.models.OrderHistoryViewmodel;
import com.synera.cards.client.models.OrderNGViewmodel;
import com.synera.cards.client.models.PaymentMethod;
import com.synera.cards.client.models.ResultResponse;
import com.synera.cards.client.models.ShipmentMethod;
import com.synera.cards.client.newhome.HelpdeskList;
import com.synera.cards.client.providers.CardProvider;

import java.util.Timer;
import java.util.TimerTask;

public class OrderDetailFragment extends AnalyticsFragment implements View.OnClickListener {

    View rootView;
    /**
     * Refilled on each details update with one item_order_history row per order line.
     */
    LinearLayout historyList;
    TextView trackingInfoView, trackingLabelView;
    TextView paymentInfoView;
    TextView shipmentInfoView;
    TextView shipmentRemarkView;
    TextView shipmentFeeView;
    TextView subtotalLabelView, deliveryLabelView;
    TextView paymentRemarkView;
    TextView totalPriceView;
    TextView orderNoteView;
    TextView orderAddressView;
    TextView orderTimeView;
    TextView orderTitleView;
    TextView statusRemarkView;
    TextView subtotalPriceView, deliveryPriceView;
    TextView orderStatusView;
    /**
     * Set in onCreateView from OrderHistoryViewmodel.getInstance(); null before that, which the
     * timer task and the reorder click check for.
     */
    OrderHistoryViewmodel orderHistoryViewModel;
    View linePaymentGroup,paymentReceiveButton;
    View linePaymentButton,qrPaymentButton,progressView;
    /**
     * Id from the last successful details response; empty until then, and used by the reorder and
     * helpdesk actions.
     */
    String orderId = "";
    ImageView orderIcon, thaiQrImage;
    View thaiQrTransView;
    /**
     * Replaced with a new dialog on each showPaymentDialog call; updates refresh it while it is
     * showing, and statuses without a QR payment dismiss it.
     */
    BankQrDialogFragment popupDialog;

    View paymentReorderGroup;
    Button paymentReorderButton;

    View appCompatButton;

    /**
     * Taken in onAttach and used to inflate the item rows.
     */
    LayoutInflater layoutInflater;

    /**
     * Read from default shared preferences in onAttach, possibly null, and placed in every item
     * image URL.
     */
    String token;
    /**
     * Filled with image path, token and uuid; uuid is always passed as null, which String.format
     * writes as "null", e.g. image "a.png" and token "t" give BASE_URL +
     * "a.png?token=t&uuid=null".
     */
    String orderImageUrlFormat =  ApiConfig.BASE_URL + "%s?token=%s&uuid=%s";

    /**
     * At most one pending timer: scheduleReload cancels the old one before creating another, and
     * onDestroy cancels it.
     */
    Timer reloadTimer;
    // payment expiry as a unix timestamp in seconds
    long reloadTimeMillis = 0;
    // expiry that already caused an immediate reload, so it is not repeated
    long expiredReloadTime = 0;
    /**
     * When true, the next details update for a transfer order not in status C or P reloads and
     * opens the QR dialog, then clears it; also cleared when the payment controls are hidden.
     */
    boolean showDialog = false;

    /**
     * Builds and shows a new QR dialog from the details the view model currently holds, then
     * schedules an expiry reload when an expiry is present. It needs loaded details and a payment
     * method whose id equals payment_method with at least five values: index 1 account name, 2
     * account id, 3 QR data, 4 expiry. Without a matching method selectPayment stays null and the
     * later calls on it fail.
     */
    static void showPaymentDialog(OrderDetailFragment history){

        history.popupDialog = new BankQrDialogFragment();

        CartUpdateResponse data = (CartUpdateResponse) history.orderHistoryViewModel.getOrderDetails().getValue();
        // Integer.valueOf throws NumberFormatException for a non-numeric payment_method, and
        // likewise for shipment_method below.
        int paymentMethod = Integer.valueOf(data.payment_method);
        PaymentMethod selectPayment = null;
        ShipmentMethod selectShippment = null;
        float shippingFee = 0;
        // Scans every method; if several share the id, the last one wins.
        for (PaymentMethod pms:data.paymentMethods) {
            if(pms.id==paymentMethod){
                selectPayment = pms;
            }
        }
        int shipmentMethod = Integer.valueOf(data.shipment_method);
        for (ShipmentMethod sms:data.shipmentMethods) {
            if(sms.id==shipmentMethod){
                selectShippment = sms;
            }
        }
        if (selectShippment != null) {
            history.shipmentInfoView.setText(selectShippment.name);
            if(selectShippment.remark != null && !selectShippment.remark.isEmpty() && !selectShippment.remark.contentEquals("null")){
                history.shipmentRemarkView.setText(selectShippment.remark);
            }
            else {
                history.shipmentRemarkView.setText("-");
            }

            shippingFee += selectShippment.fee;
        }

        // Repeats the remark check, and with an empty, missing or "null" remark subtracts the fee
        // just added, so a method's fee only counts when it has a remark: fee 50 with remark ""
        // ends at 0.
        if(selectShippment !=null){
            if(selectShippment.remark != null && !selectShippment.remark.isEmpty() && !selectShippment.remark.contentEquals("null")){
                history.shipmentRemarkView.setText(selectShippment.remark);
            }
            else {
                history.shipmentRemarkView.setText("-");
                shippingFee -= shippingFee;
            }
        }
        // A shipment_fee in the response replaces the computed fee, e.g. method fee 50 and
        // shipment_fee 30 give 30.
        if ( data.shipment_fee != null) {
            shippingFee = data.shipment_fee.floatValue();
        }
        // E.g. total_price 200 plus fee 30 gives 230, always formatted as THB whatever
        // data.currency says.
        float totalPrice = data.total_price + shippingFee;
        history.popupDialog.setAccountName(selectPayment.values.get(1));
        history.popupDialog.setExpire(selectPayment.values.get(4));
        history.popupDialog.setCardId(history.orderHistoryViewModel.getCardID());
        history.popupDialog.setTotalValue(ContextUtils.formatCurrency(history.getContext(),totalPrice,"THB"));
        history.popupDialog.setAccountId(selectPayment.values.get(2));
        history.popupDialog.setQrData(selectPayment.values.get(3));
        // The tag "popup_info" is what onCreateView looks for to dismiss a copy restored after
        // recreation.
        history.popupDialog.show(history.getFragmentManager(),"popup_info");

        // An empty expiry leaves reloadTimeMillis and any pending timer as they were; a
        // non-numeric one makes Long.parseLong throw.
        if(!selectPayment.values.get(4).isEmpty()){

            history.reloadTimeMillis = Long.parseLong(selectPayment.values.get(4));
            history.scheduleReload();
        }
    }

    /**
     * Cancels any pending timer and, unless an immediate reload is chosen, schedules one reload at
     * the expiry reloadTimeMillis, which is in seconds while the clock is read in milliseconds.
     */
    private void scheduleReload(){
        if(reloadTimer !=null) {
            reloadTimer.cancel();
        }

        reloadTimer = new Timer();
        // Now is truncated to whole seconds before subtracting, then scaled to milliseconds:
        // expiry 1000 s at now 990,500 ms gives (1000 - 990) * 1000 = 10,000 ms, so the reload
        // lands up to a second after the exact expiry.
        long delta = reloadTimeMillis-System.currentTimeMillis()/1000;
        delta = delta*1000;
        // With no expiry set (zero or less) the delay is a fixed 999,999 ms, about 16.7 minutes,
        // which always takes the schedule branch.
        if(reloadTimeMillis<=0) {
            delta = 999999;
        }
        // With less than one second left, or the expiry already passed, the order reloads right
        // away, once per expiry, instead of being scheduled; while the same expiry comes back,
        // it is asked for again every 5 seconds.
        if(delta < 1000 && expiredReloadTime != reloadTimeMillis){
            expiredReloadTime = reloadTimeMillis;
            orderHistoryViewModel.reloadOrder(getContext(),"true");
        }
        else {
            // The task runs on the Timer's own thread, not the main thread, and getContext() there
            // returns null once the fragment is detached.
            reloadTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if(orderHistoryViewModel!=null)
                    {
                        orderHistoryViewModel.reloadOrder(getContext(), "true");
                    }
                }
            }, delta < 1000 ? 5000 : delta);

        }

    }

    /**
     * Sets showDialog so the next matching details update reloads the order and opens the QR
     * dialog.
     */
    public void markDialogShown(){
        showDialog = true;
    }

    /**
     * Inflates the layout, binds every view field, wires the click handlers and registers three
     * observers with this fragment as lifecycle owner; all data-driven drawing happens later in
     * the observer callbacks.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_order_detail,container,false);

        // After recreation the dialog restored under "popup_info" is dismissed because popupDialog
        // is null in this instance, so updates could not refresh it; the saved flag lets the next
        // matching update open a fresh one.
        if(savedInstanceState !=null) {
            Fragment popupInfo = getFragmentManager().findFragmentByTag("popup_info");
            if (popupInfo != null) {
                ((BankQrDialogFragment)popupInfo).dismiss();
            }

            showDialog = savedInstanceState.getBoolean("showDialog",false);

        }

        statusRemarkView = rootView.findViewById(R.id.status_remark);

        orderTitleView = rootView.findViewById(R.id.order_title);
        progressView = rootView.findViewById(R.id.progress);
        orderTimeView = rootView.findViewById(R.id.order_time);
        orderIcon = rootView.findViewById(R.id.order_icon);

        paymentReorderGroup = rootView.findViewById(R.id.payment_reorder_group);
        paymentReorderButton = rootView.findViewById(R.id.payment_reorder_button);

        paymentInfoView = rootView.findViewById(R.id.payment_info);
        paymentRemarkView = rootView.findViewById(R.id.payment_remark);
        shipmentInfoView = rootView.findViewById(R.id.shipment_info);
        shipmentRemarkView = rootView.findViewById(R.id.shipment_remark);
        shipmentFeeView = rootView.findViewById(R.id.shipment_fee);
        trackingLabelView = rootView.findViewById(R.id.tracking_label);
        trackingInfoView = rootView.findViewById(R.id.tracking_info);
        totalPriceView = rootView.findViewById(R.id.total_price);

        subtotalPriceView = rootView.findViewById(R.id.subtotal_price);
        deliveryPriceView = rootView.findViewById(R.id.delivery_price);

        subtotalLabelView = rootView.findViewById(R.id.subtotal_label);
        deliveryLabelView = rootView.findViewById(R.id.delivery_label);

        historyList = rootView.findViewById(R.id.history_list);
        orderNoteView = rootView.findViewById(R.id.order_note);
        orderAddressView = rootView.findViewById(R.id.order_address);
        orderStatusView = rootView.findViewById(R.id.order_status);
        paymentReceiveButton = rootView.findViewById(R.id.payment_receive_send);
        linePaymentGroup = rootView.findViewById(R.id.line_payment);
        qrPaymentButton = rootView.findViewById(R.id.qr_payment_button);
        linePaymentButton = rootView.findViewById(R.id.line_payment_button);

        thaiQrImage  = rootView.findViewById(R.id.payment_thaiqr);
        thaiQrTransView  = rootView.findViewById(R.id.payment_thaiqr_tran);

        // Both helpdesk buttons use this fragment's onClick.
        paymentReceiveButton.setOnClickListener(this);
        appCompatButton = rootView.findViewById(R.id.appCompatButton);
        appCompatButton.setOnClickListener(this);

        // Asks for a fresh order and opens the dialog at once from the details already held; the
        // reload's update later refreshes the open dialog and re-arms the timer.
        qrPaymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orderHistoryViewModel.reloadOrder(getContext(),"true");
                showPaymentDialog(OrderDetailFragment.this);

            }
        });

        linePaymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The current details are handed to the OrderNGViewmodel instance before
                // LinePayActivity starts, with the order id taken from OrderID.
                OrderNGViewmodel viewmodel = OrderNGViewmodel.getInstance();
                CartUpdateResponse data = (CartUpdateResponse) orderHistoryViewModel.getOrderDetails().getValue();
                viewmodel.setCurrentSuccessResponse(data);

                Intent linePayIntent = new Intent(getActivity(), LinePayActivity.class);
                linePayIntent.putExtra("ARG_ORDERID",orderHistoryViewModel.OrderID);
                // REQUEST_PAYMENT is matched in onActivityResult.
                startActivityForResult(linePayIntent, OrderNGViewmodel.REQUEST_PAYMENT);
            }
        });

        // Assigned here, after the click handlers above are set but before any of them can run,
        // since they all read it.
        orderHistoryViewModel = OrderHistoryViewmodel.getInstance();

        // Errors with code -2 are ignored; any other non-null error shows a retry snackbar and
        // then resetError is called; the null check skips a cleared value.
        orderHistoryViewModel.getError().observe(this, new Observer() {
            @Override
            public void onChanged(@Nullable Object o) {
                ResultResponse res = (ResultResponse) o;
                if(res!=null) {
                    if(res.code!=-2) {
                        ContextUtils.showRetrySnackbar(rootView, res.msg, new ReloadOrderClickListener(OrderDetailFragment.this));
                        orderHistoryViewModel.resetError();
                    }
                }
            }
        });
        String cid = orderHistoryViewModel.getCardID();
        ContentResolver resolver = getContext().getContentResolver();


         // Helpdesk buttons stay enabled only for card ids starting with "OL" whose first cards
         // row matching card_id LIKE the id has has_helpdesk 1; a missing cursor or row disables
         // both.
         boolean isEnabled = false;
         if(orderHistoryViewModel.getCardID().startsWith("OL")) {
             // The limit rides inside the sort-order argument, so only one row is read.
             Cursor cursor = resolver.query(CardProvider.CARDS_URI, new String[]{"has_helpdesk"}, "card_id LIKE ?", new String[]{cid}, "card_id asc limit 1");

             if (cursor != null) {
                 if (cursor.moveToNext()) {
                     isEnabled = cursor.getInt(0) == 1;
                 }
                 cursor.close();
             }
         }

        if(!isEnabled){
            paymentReceiveButton.setEnabled(false);

            appCompatButton.setEnabled(false);
        }


        paymentReorderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reorders the last loaded orderId, which is the empty string if no details have
                // arrived yet.
                if(orderHistoryViewModel!=null) {
                    orderHistoryViewModel.reorder(getContext(), orderId);
                }
            }
        });

        // Expects a non-null response; on success the result is reset first, then checkout opens
        // for the card and the host activity finishes.
        orderHistoryViewModel.getReorder().observe(this, new Observer<CartUpdateResponse>() {
            @Override
            public void onChanged(CartUpdateResponse cartUpdateResponse) {
                if(cartUpdateResponse.status == true){
                    orderHistoryViewModel.resetReorder();
                    Intent intent = new Intent(getContext(), CheckoutActivity.class);
                    intent.putExtra("cardid", orderHistoryViewModel.getCardID());
                    intent.putExtra("cardname","");
                    startActivityForResult(intent, 3478);
                    getActivity().finish();
                }
            }
        });

        // Redraws the screen from each response with status true; a response with status false
        // changes nothing and leaves the progress view showing if nothing has succeeded yet.
        orderHistoryViewModel.getOrderDetails().observe(this, new Observer() {
            @Override
            public void onChanged(@Nullable Object response) {
                CartUpdateResponse data = (CartUpdateResponse)response;
                Log.d("mymy",";"+data.code);
                if(data.status) {
                    progressView.setVisibility(View.GONE);
                    statusRemarkView.setText(data.status_remark);
                    orderStatusView.setText(data.status_name);
                    // Each known status_cart code (P, N, C, R, I) gets its own fixed colour; any
                    // other code uses the accent colour.
                    if(data.status_cart.contentEquals("P")){
                        orderStatusView.setTextColor(Color.parseColor("#63a2eb"));
                    }
                    else if(data.status_cart.contentEquals("N")){
                        orderStatusView.setTextColor(Color.parseColor("#fb4a4a"));
                    }
                    else if(data.status_cart.contentEquals("C")){
                        orderStatusView.setTextColor(Color.parseColor("#42b88e"));
                    }
                    else if(data.status_cart.contentEquals("R")){
                        orderStatusView.setTextColor(Color.parseColor("#F5a623"));
                    }
                    else if(data.status_cart.contentEquals("I")){
                        orderStatusView.setTextColor(Color.parseColor("#9b9b9b"));
                    }
                    else {
                        orderStatusView.setTextColor(ResourcesCompat.getColor(orderStatusView.getResources(),R.color.accent,null));
                    }
                    orderId = data.id;
                    // Status C hides the status remark and offers reorder; every other status
                    // shows the remark and hides reorder.
                    if(data.status_cart.contentEquals("C")){
                        statusRemarkView.setVisibility(View.GONE);
                        paymentReorderGroup.setVisibility(View.VISIBLE);
                    }
                    else {
                        statusRemarkView.setVisibility(View.VISIBLE);
                        paymentReorderGroup.setVisibility(View.GONE);
                    }
                    orderTitleView.setText("Order ID:" + data.id);
                    orderTimeView.setText(ContextUtils.formatDateTime((int)data.updated, ContextUtils.getLocale(getContext())));

                    // Same lookups as showPaymentDialog: the last method with the matching id
                    // wins, and none leaves the selection null.
                    final int paymentMethod = Integer.valueOf(data.payment_method);
                    PaymentMethod selectPayment = null;
                    ShipmentMethod selectShippment = null;
                    float shippingFee = 0;
                    for (PaymentMethod pms:data.paymentMethods) {
                        if(pms.id==paymentMethod){
                            selectPayment = pms;
                        }
                    }
                    final int shipmentMethod = Integer.valueOf(data.shipment_method);
                    for (ShipmentMethod sms:data.shipmentMethods) {
                        if(sms.id==shipmentMethod){
                            selectShippment = sms;
                        }
                    }

                    // Rows are rebuilt from scratch on each update; only the first row hides its
                    // divider line.
                    historyList.removeAllViews();
                    int index = 0;
                    String oiUrl = null;
                    for(Order order : data.orders) {
                        View orderItem = layoutInflater.inflate(R.layout.item_order_history,historyList,false);
                        ImageView iconImageView = orderItem.findViewById(R.id.imageview);
                        TextView textView = orderItem.findViewById(androidx.media.R.id.title);
                        TextView textDetail = orderItem.findViewById(R.id.detail);
                        TextView totalPrice = orderItem.findViewById(R.id.total_price);
                        TextView numPrice = orderItem.findViewById(R.id.total_number);
                        View lineView = orderItem.findViewById(R.id.line);
                        textView.setText(order.product_name);
                        if (index==0){
                            lineView.setVisibility(View.GONE);
                        }
                        else {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        // The description must be non-null; an empty one hides the detail text.
                        if(order.description.isEmpty()){
                            textDetail.setVisibility(View.GONE);
                        }
                        else {
                            textDetail.setText(order.description);
                            textDetail.setVisibility(View.VISIBLE);

                        }
                        // E.g. numorder 3 shows "x3".
                        numPrice.setText(String.format("x%d",order.numorder));
                        totalPrice.setText(ContextUtils.formatCurrency(getContext(),order.product_price,order.currency));

                        String oi = order.image;
                        String url = String.format(orderImageUrlFormat,oi,token,null);
                        // oiUrl keeps the first item's URL for the header icon below; with no
                        // items it stays null.
                        if(oiUrl==null){
                            oiUrl = url;
                        }
                        GlideHelper.with(getContext()).load(url).centerCrop().into(iconImageView);
                        historyList.addView(orderItem);
                        index++;
                    }
                    GlideHelper.with(getContext()).load(oiUrl).centerCrop().into(orderIcon);

                    // Tracking shows only with a non-empty number; it is clickable only with a
                    // tracking URL, stored in the view's tag for TrackingClickListener, and
                    // otherwise any earlier listener is cleared.
                    if ( data.tracking_number != null && !data.tracking_number.isEmpty()) {
                        trackingInfoView.setText(data.tracking_number);
                        trackingLabelView.setVisibility(View.VISIBLE);
                        trackingInfoView.setVisibility(View.VISIBLE);
                        if ( data.tracking_url != null && !data.tracking_url.isEmpty()) {
                            trackingInfoView.setTag(data.tracking_url);
                            trackingInfoView.setOnClickListener(new TrackingClickListener(OrderDetailFragment.this));
                        } else {
                            trackingInfoView.setOnClickListener(null);
                        }
                    } else {
                        trackingLabelView.setVisibility(View.GONE);
                        trackingInfoView.setVisibility(View.GONE);

                    }

                    // Outside statuses C and P, a "transfer" method with non-empty account name
                    // and id (values 1 and 2) shows the QR controls and a "line" method shows the
                    // Line button; any other case closes an open dialog and hides all payment
                    // controls.
                    if (selectPayment != null) {

                        paymentInfoView.setText(selectPayment.name);
                        boolean isComplete = data.status_cart.contentEquals("C");
                        boolean isWaiting = data.status_cart.contentEquals("P");
                        if(!isComplete && !isWaiting && selectPayment.type.contentEquals("transfer") && !selectPayment.values.get(2).isEmpty() && !selectPayment.values.get(1).isEmpty()) {
                            // A pending reopen request reloads the order and opens the dialog
                            // once, then clears the flag so later updates do not reopen it.
                            if(showDialog){
                                orderHistoryViewModel.reloadOrder(getContext(),"true");
                                showPaymentDialog(OrderDetailFragment.this);
                                showDialog = false;
                            }

                            linePaymentGroup.setVisibility(View.VISIBLE);
                            linePaymentButton.setVisibility(View.GONE);
                            qrPaymentButton.setVisibility(View.VISIBLE);
                            thaiQrImage.setVisibility(View.VISIBLE);
                            thaiQrTransView.setVisibility(View.VISIBLE);
                        }
                        else if(!isComplete && !isWaiting && selectPayment.type.contentEquals("line")) {
                            linePaymentGroup.setVisibility(View.VISIBLE);
                            linePaymentButton.setVisibility(View.VISIBLE);
                            qrPaymentButton.setVisibility(View.GONE);
                            thaiQrImage.setVisibility(View.GONE);
                            thaiQrTransView.setVisibility(View.GONE);
                        }
                        else {
                            if(popupDialog !=null) {
                                if (popupDialog.isShowing()) {
                                    popupDialog.dismiss();
                                }
                            }
                            showDialog = false;
                            linePaymentButton.setVisibility(View.GONE);
                            linePaymentGroup.setVisibility(View.GONE);
                            qrPaymentButton.setVisibility(View.GONE);
                            thaiQrImage.setVisibility(View.GONE);
                            thaiQrTransView.setVisibility(View.GONE);
                        }



                        // The remark shows as "-" when missing, empty or the literal text "null".
                        if(selectPayment.remark != null && !selectPayment.remark.isEmpty() && !selectPayment.remark.contentEquals("null")){
                            paymentRemarkView.setText(selectPayment.remark);
                        }
                        else {
                            paymentRemarkView.setText("-");
                        }
                    }
                    // The method's fee is added only with a remark that is non-empty and not
                    // "null", the same net result as showPaymentDialog; a shipment_fee in the
                    // response then replaces it.
                    if ( selectShippment != null) {
                        shipmentInfoView.setText(selectShippment.name);
                        if( selectShippment.remark != null && !selectShippment.remark.isEmpty() && !selectShippment.remark.contentEquals("null")){
                            shipmentRemarkView.setText(selectShippment.remark);
                            shippingFee += selectShippment.fee;
                        }
                        else {
                            shipmentRemarkView.setText("-");
                        }
                    }
                    if ( data.shipment_fee != null) {
                        shippingFee = data.shipment_fee.floatValue();
                    }


                    // E.g. total_price 200 and fee 30 give total 230, subtotal 200 and delivery
                    // 30, all in data.currency.
                    float totalPrice = data.total_price + shippingFee;
                    totalPriceView.setText(ContextUtils.formatCurrency(getContext(),totalPrice,data.currency));
                    subtotalPriceView.setVisibility(View.VISIBLE);
                    deliveryPriceView.setVisibility(View.VISIBLE);
                    subtotalLabelView.setVisibility(View.VISIBLE);
                    deliveryLabelView.setVisibility(View.VISIBLE);
                    shipmentFeeView.setVisibility(View.VISIBLE);
                    subtotalPriceView.setText(ContextUtils.formatCurrency(getContext(),data.total_price,data.currency));
                    deliveryPriceView.setText(ContextUtils.formatCurrency(getContext(),shippingFee,data.currency));
                    shipmentFeeView.setText(getString(R.string.delivery_fee_format, ContextUtils.formatCurrencyOrFree(getContext(), shippingFee, data.currency)));
                    // An open dialog is refreshed with the new data, which needs selectPayment
                    // from this response. scheduleReload uses this response's expiry.
                    if(popupDialog !=null && popupDialog.isShowing()) {
                        popupDialog.setAccountName(selectPayment.values.get(1));
                        popupDialog.setExpire(selectPayment.values.get(4));
                        popupDialog.setTotalValue(ContextUtils.formatCurrency(getContext(), totalPrice, "THB"));
                        popupDialog.setCardId(orderHistoryViewModel.getCardID());
                        popupDialog.setAccountId(selectPayment.values.get(2));
                        popupDialog.setQrData(selectPayment.values.get(3));
                        // A non-empty expiry replaces reloadTimeMillis; with an empty one
                        // scheduleReload still runs, using the previous expiry.
                        if (!selectPayment.values.get(4).isEmpty()) reloadTimeMillis = Long.parseLong(selectPayment.values.get(4));
                        scheduleReload();
                    }


                    if(data.noted != null && !data.noted.contentEquals("null") && !data.noted.isEmpty()){
                        orderNoteView.setText(data.noted);
                    }
                    else {
                        orderNoteView.setText("-");
                    }

                    orderAddressView.setText(data.shipment_address);
                }
            }
        });
        return rootView;
    }

    /**
     * Stores whether the QR dialog is open so the recreated fragment reopens it, and sets this
     * instance's flag to match when it is.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        if(popupDialog != null && popupDialog.isShowing()) {
            showDialog = true;
            outState.putBoolean("showDialog", true);
        }
        else {
            outState.putBoolean("showDialog", false);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Caches the inflater and the token before onCreateView and the updates use them; the title is
     * set only when the host is an OrderHistoryActivity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        layoutInflater = getLayoutInflater();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        token = sp.getString("token", null);

        if(context instanceof OrderHistoryActivity){
            ((OrderHistoryActivity) context).setTitle("Order details");
        }
    }

    /**
     * For the Line payment request, OK and every other result send the same "updateorderstatus"
     * action with the card id; all request codes still reach super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if(requestCode == OrderNGViewmodel.REQUEST_PAYMENT){


            if (resultCode == Activity.RESULT_OK){
                ContextUtils.sendActionWithMessage(getContext(),"updateorderstatus", orderHistoryViewModel.getCardID());
            }
            else {
                ContextUtils.sendActionWithMessage(getContext(),"updateorderstatus", orderHistoryViewModel.getCardID());
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Cancelling stops future runs of the reload task; a run already in progress is not
     * interrupted.
     */
    @Override
    public void onDestroy() {
        if(reloadTimer != null) {
            reloadTimer.cancel();
            reloadTimer = null;
        }
        super.onDestroy();
    }

    /**
     * Opens the helpdesk list for the card with "Order ID:" plus the current order id as initial
     * text; orderId is empty before the first successful update.
     */
    @Override
    public void onClick(View v) {
        Intent intent = new Intent(getContext(), HelpdeskList.class);
        String oid = "Order ID:"+orderId;
        intent.putExtra("card_id",orderHistoryViewModel.getCardID());
        intent.putExtra("initstring",oid);
        getContext().startActivity(intent);
    }

}
