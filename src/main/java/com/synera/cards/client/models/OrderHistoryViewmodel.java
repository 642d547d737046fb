/*
 * Loads a card's order list and one order's details, and places reorders, running each as a task
 * on AsyncTask's thread pool so requests can run in parallel. The tasks report back through the
 * listener callbacks. Successes go to their own LiveData, and every failure goes to one error
 * LiveData with code 123. init must come first, since it stores the card id that later requests
 * use and sets the static instance. resetError and resetReorder publish marker values (code -2,
 * status false) that observers can treat as cleared.
 */
package com.synera.cards.client.models;

import android.content.Context;
import android.os.AsyncTask;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.List;

import app.task.CartUpdateTask3;
import app.task.LoadOrderTask;
import app.task.OrderUpdateCallback;
import app.task.ReorderTask;

public class OrderHistoryViewmodel extends ViewModel implements LoadOrderTask.LoadOrderListener, CartUpdateTask3.CartUpdateListener, OrderUpdateCallback {

    private MutableLiveData<List<CartOrder>> orderlist = new MutableLiveData<>();
    private MutableLiveData<CartUpdateResponse> orderdetails = new MutableLiveData<>();
    private MutableLiveData<ResultResponse> showerror = new MutableLiveData<>();
    private MutableLiveData<CartUpdateResponse> reorder = new MutableLiveData<>();
    private String CardID;
    /**
     * Set by LoadOrderWithId and sent again by reloadOrder; it stays null until an order has been
     * loaded.
     */
    public String OrderID = null;
    /**
     * Set only in init, so getInstance returns null until some instance has run init.
     */
    private static OrderHistoryViewmodel instance;

    public String getCardID() {
        return CardID;
    }

    public static OrderHistoryViewmodel getInstance() {
        return instance;
    }

    public LiveData<List<CartOrder>> getOrderHistory() {
        return orderlist;
    }
    public LiveData<CartUpdateResponse> getOrderDetails() {
        return orderdetails;
    }
    public LiveData<ResultResponse> getError(){
        return showerror;
    }
    public LiveData<CartUpdateResponse> getReorder(){
        return reorder;
    }

    public void init(Context context,String cardId){
        CardID = cardId;
        instance = this;
        new LoadOrderTask(cardId,context,this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
    }

    public void refresh(Context context){
        new LoadOrderTask(CardID,context,this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
    }

    public void LoadOrderWithId(String orderId,Context context){
        OrderID = orderId;
        new CartUpdateTask3(CardID,orderId,context,this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
    }

    public void reorder(Context context,String orderId){
        new ReorderTask(context,orderId,CardID,this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,0);
    }

    public void resetError(){
        ResultResponse res = new ResultResponse();
        res.code = -2;
        showerror.setValue(res);
    }

    public void resetReorder(){
        CartUpdateResponse res = new CartUpdateResponse();
        res.status = false;
        reorder.setValue(res);
    }

    @Override
    public void onLoadOrderFinish(Response<List<CartOrder>> data) {
        if (data.status){
            // These callbacks use setValue, which LiveData allows only on the main thread.
            orderlist.setValue(data.data);
        }else{
            ResultResponse error = new ResultResponse();
            error.msg = data.msg;
            error.code = 123;
            showerror.setValue(error);
        }

    }

    @Override
    public void onGetOrderFinish(CartUpdateResponse data) {
        if (data.status){
            orderdetails.setValue(data);
        }else{
            ResultResponse error = new ResultResponse();
            error.msg = data.msg;
            error.code = 123;
            showerror.setValue(error);
        }
    }

    @Override
    public void onReorderFinish(CartUpdateResponse data) {
        if (data.status){
            reorder.setValue(data);
        }else{
            ResultResponse error = new ResultResponse();
            error.msg = data.msg;
            error.code = 123;
            showerror.setValue(error);
        }
    }

    public void reloadOrderHistory(Context context) {
        new LoadOrderTask(CardID,context,this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
    }

    public void reloadOrder(Context context,String orderId) {
        if (context == null) return;
        // Returns early when the context is null; otherwise sends both the remembered OrderID and
        // the given orderId, along with the card id.
        new CartUpdateTask3(CardID,OrderID,context,orderId,this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
    }

}
