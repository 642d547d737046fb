package com.synera.cards.client.models;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.synera.cards.client.CreditCardActivity;
import com.synera.cards.client.LinePayActivity;

import java.util.ArrayList;
import java.util.List;

import app.task.BaseTask;
import app.task.CartGetTask;
import app.task.CartUpdateTask;
import app.task.CartUpdateTask2;
import app.task.CheckAuthorizationTask;
import app.task.PlaceOrderTask;
import app.util.ContextUtils;

/**
 * The shop cart of one card, shared by the shop screens (product detail, search, checkout, review,
 * LINE Pay): the cart lines and their count and total, the note, the chosen payment and shipment
 * methods, and placing the order. The last model set up with init is the shared instance.
 */
public class OrderNGViewmodel extends ViewModel implements CartGetTask.CartListener,
        CartUpdateTask2.CartUpdateListener, CartUpdateTask.CartUpdateListener,
        PlaceOrderTask.PlaceOrderListener, BaseTask.TaskListener<Bundle> {

    /** Request code of the payment screens started from the review; the review handles it. */
    public static final int REQUEST_PAYMENT = 2327;

    public static OrderNGViewmodel instance;

    private Context context;
    private String cardId;
    private String cardName;
    private String currency = "";
    private String currentNote = "";
    private String address = "";
    private int currentPaymentmethod = -1;
    private int currentShipmentmethod = -1;
    private List<PaymentMethod> paymentMethods = new ArrayList<>();
    private List<ShipmentMethod> shipmentMethods = new ArrayList<>();
    private CartUpdateResponse currentSuccessResponse;

    private final MutableLiveData<List> ordersData = new MutableLiveData<>();
    private final MutableLiveData<Integer> ordersNumber = new MutableLiveData<>(0);
    private final MutableLiveData<Float> orderAllPrice = new MutableLiveData<>(0f);
    private final MutableLiveData<Float> orderDFee = new MutableLiveData<>(0f);
    private final MutableLiveData<String[]> suggestData = new MutableLiveData<>();
    private final MutableLiveData<ResultResponse> error = new MutableLiveData<>();
    private final MutableLiveData<Bundle> result = new MutableLiveData<>();
    private final MutableLiveData<CartUpdateResponse> placeOrderResponse = new MutableLiveData<>();
    private final MutableLiveData<LineResponse> lineResponse = new MutableLiveData<>();
    private final MutableLiveData<Bundle> resultAuthorize = new MutableLiveData<>();

    public static OrderNGViewmodel getInstance() {
        return instance;
    }

    /**
     * Makes this the shared model for the card. A different card starts from an empty cart; call
     * updateCart to load it.
     */
    public void init(Context context, String cardId, String cardName) {
        instance = this;
        this.context = context.getApplicationContext();
        if (this.cardId == null || !this.cardId.equals(cardId)) {
            clearItem();
            currentPaymentmethod = -1;
            currentShipmentmethod = -1;
        }
        this.cardId = cardId;
        this.cardName = cardName;
        suggestData.setValue(ContextUtils.getSearchHistory(this.context, cardId));
    }

    public String getCardID() {
        return cardId;
    }

    public String getCardName() {
        return cardName;
    }

    public String getCurrency() {
        return currency;
    }

    /** The currency code the totals are shown in. */
    public String getUnit() {
        return currency;
    }

    public String getAddress() {
        return address;
    }

    public LiveData<List> getOrdersData() {
        return ordersData;
    }

    public LiveData<Integer> getOrdersNumber() {
        return ordersNumber;
    }

    public LiveData<Float> getOrderAllPrice() {
        return orderAllPrice;
    }

    /** The delivery fee of the chosen shipment method. */
    public LiveData<Float> getOrderDFee() {
        return orderDFee;
    }

    public LiveData<String[]> getSuggestData() {
        return suggestData;
    }

    public LiveData<ResultResponse> getError() {
        return error;
    }

    public void resetError() {
        ResultResponse res = new ResultResponse();
        res.code = -2;
        error.setValue(res);
    }

    public LiveData<Bundle> getResult() {
        return result;
    }

    public void resetResult() {
        result.setValue(null);
    }

    public LiveData<CartUpdateResponse> getPlaceOrderResponse() {
        return placeOrderResponse;
    }

    public void resetPlaceOrderResponse() {
        placeOrderResponse.setValue(null);
    }

    public LiveData<LineResponse> getLineResponse() {
        return lineResponse;
    }

    public LiveData<Bundle> getResultAuthorize() {
        return resultAuthorize;
    }

    public void resetAuthorize() {
        resultAuthorize.setValue(null);
    }

    public String getCurrentNote() {
        return currentNote;
    }

    public void setCurrentNote(String note) {
        currentNote = note;
    }

    public List<PaymentMethod> getListPaymentmethod() {
        return paymentMethods;
    }

    public List<ShipmentMethod> getListShipmentmethod() {
        return shipmentMethods;
    }

    public PaymentMethod getCurrentPaymentmethod() {
        for (PaymentMethod method : paymentMethods) {
            if (method.id == currentPaymentmethod) return method;
        }
        return null;
    }

    public void setCurrentPaymentmethod(int id) {
        currentPaymentmethod = id;
    }

    public ShipmentMethod getCurrentShipmentMethod() {
        for (ShipmentMethod method : shipmentMethods) {
            if (method.id == currentShipmentmethod) return method;
        }
        return null;
    }

    public void setCurrentShipmentmethod(int id) {
        currentShipmentmethod = id;
        ShipmentMethod method = getCurrentShipmentMethod();
        orderDFee.setValue(method != null ? (float) method.fee : 0f);
    }

    /** An order of another screen (order history) that is to be paid, e.g. by LINE Pay. */
    public void setCurrentSuccessResponse(CartUpdateResponse response) {
        currentSuccessResponse = response;
        if (response != null && response.shipment_address != null) {
            address = response.shipment_address;
        }
    }

    // ------------------------------------------------------------------ the cart

    /** Reloads the card's cart from the server. */
    public void updateCart() {
        if (cardId == null || context == null) return;
        new CartGetTask(cardId, context, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{0});
    }

    /** After an order was placed elsewhere (checkout): reloads the cart, now emptied. */
    public void updateOrder(Context context) {
        updateCart();
    }

    /** Takes over a cart that another screen received (e.g. a reorder). */
    public void updateCartStatus(CartUpdateResponse response) {
        if (response != null) applyCart(response);
    }

    private int quantityOf(String productId) {
        List items = ordersData.getValue();
        if (items != null) {
            for (Object item : items) {
                Order order = (Order) item;
                if (order.credit_product_id != null && order.credit_product_id.equals(productId)) {
                    return order.numorder;
                }
            }
        }
        return 0;
    }

    private void setQuantity(String productId, int amount) {
        if (cardId == null || context == null) return;
        new CartUpdateTask2(cardId, productId, amount, System.currentTimeMillis(), context, this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{0});
    }

    /** Puts one more of the product into the cart. */
    public void addOrder(Order order) {
        setQuantity(order.credit_product_id, quantityOf(order.credit_product_id) + 1);
    }

    public void addItemNumber(String productId, int number) {
        setQuantity(productId, number);
    }

    public void minItem(String productId) {
        int quantity = quantityOf(productId);
        if (quantity > 1) setQuantity(productId, quantity - 1);
    }

    public void maxItem(String productId) {
        setQuantity(productId, quantityOf(productId) + 1);
    }

    public void deleteItem(String productId) {
        setQuantity(productId, 0);
    }

    /** Empties the local cart and its note, e.g. once it was paid. */
    public void clearItem() {
        ordersData.setValue(new ArrayList<Order>());
        ordersNumber.setValue(0);
        orderAllPrice.setValue(0f);
        orderDFee.setValue(0f);
        currentNote = "";
    }

    private void showError(CartUpdateResponse response) {
        ResultResponse res = new ResultResponse();
        // No server answer (code 0) counts as the network error 123.
        res.code = response.code == 0 ? 123 : response.code;
        res.msg = response.msg;
        error.setValue(res);
    }

    private void applyCart(CartUpdateResponse response) {
        if (response.currency != null) currency = response.currency;
        // The cart keeps no note on the server (""), so an empty one leaves the note typed here.
        if (response.noted != null && !response.noted.contentEquals("null") && !response.noted.isEmpty()) currentNote = response.noted;
        if (response.shipment_address != null) address = response.shipment_address;
        paymentMethods = response.paymentMethods != null ? response.paymentMethods : new ArrayList<PaymentMethod>();
        shipmentMethods = response.shipmentMethods != null ? response.shipmentMethods : new ArrayList<ShipmentMethod>();
        if (response.payment_method != null) currentPaymentmethod = Integer.parseInt(response.payment_method);
        if (response.shipment_method != null) currentShipmentmethod = Integer.parseInt(response.shipment_method);

        List<Order> items = response.orders != null ? response.orders : new ArrayList<Order>();
        int count = 0;
        for (Order order : items) count += order.numorder;
        ordersData.setValue(items);
        ordersNumber.setValue(count);
        orderAllPrice.setValue(items.isEmpty() ? 0f : response.total_price);
        ShipmentMethod method = getCurrentShipmentMethod();
        orderDFee.setValue(method != null ? (float) method.fee : 0f);
    }

    @Override
    public void onGetCartFinish(CartUpdateResponse response) {
        if (response.status) applyCart(response);
        else showError(response);
    }

    @Override
    public void onUpdateCartFinish(CartUpdateResponse response) {
        if (response.status) applyCart(response);
        else showError(response);
    }

    // ------------------------------------------------------------------ placing the order

    private String paymentId() {
        return currentPaymentmethod >= 0 ? String.valueOf(currentPaymentmethod) : "";
    }

    private String shipmentId() {
        return currentShipmentmethod >= 0 ? String.valueOf(currentShipmentmethod) : "";
    }

    /**
     * Places the cart as an order with the note. LINE Pay and card payments go through their own
     * screens (LinePayActivity, CreditCardActivity), started for REQUEST_PAYMENT from the fragment;
     * the other methods place the order at once and report through getPlaceOrderResponse.
     */
    public void placeOrder(Fragment fragment, Activity activity, String note) {
        currentNote = note;
        currentSuccessResponse = null;
        PaymentMethod method = getCurrentPaymentmethod();
        String type = method != null && method.type != null ? method.type : "";
        if (type.contentEquals("line")) {
            fragment.startActivityForResult(new Intent(activity, LinePayActivity.class), REQUEST_PAYMENT);
        } else if (type.contentEquals("omise")) {
            fragment.startActivityForResult(new Intent(activity, CreditCardActivity.class), REQUEST_PAYMENT);
        } else {
            placeOrderWithToken(activity, "", this);
        }
    }

    /**
     * Sends the cart as an order; token is the card token of a card payment ("" for none).
     */
    public void placeOrderWithToken(Context context, String token, CartUpdateTask.CartUpdateListener listener) {
        new CartUpdateTask(cardId, currentNote, paymentId(), shipmentId(), address, token, context, listener)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
    }

    @Override
    public void onPlaceorderFinish(CartUpdateResponse response) {
        if (response != null && response.status) currentNote = ""; // placed: the next order starts without it
        placeOrderResponse.setValue(response);
    }

    /**
     * Asks for a LINE Pay payment: of the order set by setCurrentSuccessResponse when orderId is
     * given, else of the cart.
     */
    public void placeOrderLine(Context context, String address, String orderId) {
        String card = cardId, note = currentNote, payment = paymentId(), shipment = shipmentId();
        CartUpdateResponse order = currentSuccessResponse;
        // An earlier answer would otherwise be replayed to the new payment screen.
        lineResponse.setValue(null);
        if (orderId != null && !orderId.isEmpty() && order != null) {
            if (order.card_id != null) card = order.card_id;
            note = order.noted;
            payment = order.payment_method;
            shipment = order.shipment_method;
        }
        new PlaceOrderTask(card, note, payment, shipment, address, context, orderId, this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
    }

    @Override
    public void onPlaceorderFinish(LineResponse response) {
        lineResponse.setValue(response);
    }

    /** Asks the return URL of the payment whether it was authorized. */
    public void checkLinePayResult(Context context, String url) {
        Bundle params = new Bundle();
        params.putString("CardID", url);
        new CheckAuthorizationTask(context, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    @Override
    public void onPreExecute() {
    }

    @Override
    public void onProgressUpdate(Bundle data) {
    }

    @Override
    public void onPostExecute(Bundle bundle) {
        resultAuthorize.setValue(bundle);
    }

    @Override
    public void onCancelled() {
    }

    @Override
    public void onAttatchAgain() {
    }

    @Override
    public void onAllFinished() {
    }
}
