package com.synera.cards.client.models;

import android.content.Context;
import android.os.AsyncTask;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import java.util.List;

import app.task.CartGetTask;
import app.task.CartUpdateTask2;
import app.task.LoadShopTask;
import app.task.OrderSearchTask;
import app.util.ContextUtils;
import datasource.OrderDataSourceFactory;

/**
 * The older shop screen (OrderFragment) of one card: the paged products filtered by keyword and
 * category, the categories, and the cart count and total.
 */
public class OrderViewmodel extends ViewModel implements LoadShopTask.ShopListener,
        CartGetTask.CartListener, CartUpdateTask2.CartUpdateListener {

    private Context context;
    private String cardId;
    private String cardName;
    private String keyword;
    private String shopCategory;
    private LiveData<PagedList<Order>> order;
    private final MutableLiveData<List<ShopCategory>> category = new MutableLiveData<>();
    private final MutableLiveData<Integer> ordersNumber = new MutableLiveData<>(0);
    private final MutableLiveData<Integer> orderAllPrice = new MutableLiveData<>(0);
    private final MutableLiveData<String[]> suggestData = new MutableLiveData<>();
    private final MutableLiveData<ResultResponse> error = new MutableLiveData<>();
    private List<Order> cart;

    public void init(Context context, String cardId, String cardName) {
        this.context = context.getApplicationContext();
        this.cardId = cardId;
        this.cardName = cardName;
        suggestData.setValue(ContextUtils.getSearchHistory(this.context, cardId));
        order = createPageList();
    }

    private LiveData<PagedList<Order>> createPageList() {
        OrderDataSourceFactory factory = new OrderDataSourceFactory(context, cardId, cardName);
        if (keyword != null) factory.setTag(keyword);
        if (shopCategory != null) factory.setType(shopCategory);
        PagedList.Config config = new PagedList.Config.Builder()
                .setEnablePlaceholders(false)
                .setInitialLoadSizeHint(10)
                .setPageSize(10)
                .build();
        return new LivePagedListBuilder<>(factory, config).build();
    }

    public LiveData<PagedList<Order>> getOrder() {
        return order;
    }

    /** Filters the products by the words; the owner's observers leave the old list. */
    public void setKeyword(LifecycleOwner owner, String keyword) {
        this.keyword = keyword;
        if (keyword != null && !keyword.isEmpty()) ContextUtils.addSearchHistory(context, cardId, keyword);
        suggestData.setValue(ContextUtils.getSearchHistory(context, cardId));
        if (order != null) order.removeObservers(owner);
        order = createPageList();
    }

    /** Filters the products by the category id; "-1" shows all categories. */
    public void setShopCategory(LifecycleOwner owner, String category) {
        shopCategory = "-1".equals(category) ? null : category;
        if (order != null) order.removeObservers(owner);
        order = createPageList();
    }

    /** Reloads the products shown. */
    public void testRefresh() {
        if (order != null && order.getValue() != null) {
            order.getValue().getDataSource().invalidate();
        }
    }

    public LiveData<List<ShopCategory>> getCategory() {
        return category;
    }

    public void updateCategory() {
        new LoadShopTask(context, this, cardId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
    }

    @Override
    public void onShopFinished(boolean succ, String msg, List<ShopCategory> cat) {
        if (succ) {
            category.setValue(cat);
        } else {
            showError(123, msg);
        }
    }

    /** Looks the product up among the try-on products; the listener opens the try-on. */
    public void loadTry(Context context, String creditProductId, OrderSearchTask.OrderSearchListener listener) {
        new OrderSearchTask(context, listener, cardId, creditProductId).execute(0);
    }

    public LiveData<String[]> getSuggestData() {
        return suggestData;
    }

    public LiveData<Integer> getOrdersNumber() {
        return ordersNumber;
    }

    public LiveData<Integer> getOrderAllPrice() {
        return orderAllPrice;
    }

    public LiveData<ResultResponse> getError() {
        return error;
    }

    public void resetError() {
        ResultResponse res = new ResultResponse();
        res.code = -2;
        error.setValue(res);
    }

    private void showError(int code, String msg) {
        ResultResponse res = new ResultResponse();
        res.code = code;
        res.msg = msg;
        error.setValue(res);
    }

    public void updateCart() {
        new CartGetTask(cardId, context, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{0});
    }

    public void updateCartStatus(CartUpdateResponse response) {
        if (response != null && response.status) applyCart(response);
    }

    /** Puts one more of the product into the cart. */
    public void addOrder(Order product) {
        int quantity = 0;
        if (cart != null) {
            for (Order line : cart) {
                if (line.credit_product_id != null && line.credit_product_id.equals(product.credit_product_id)) {
                    quantity = line.numorder;
                }
            }
        }
        new CartUpdateTask2(cardId, product.credit_product_id, quantity + 1, System.currentTimeMillis(), context, this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{0});
    }

    private void applyCart(CartUpdateResponse response) {
        cart = response.orders;
        int count = 0;
        if (cart != null) for (Order line : cart) count += line.numorder;
        ordersNumber.setValue(count);
        orderAllPrice.setValue(count == 0 ? 0 : Math.round(response.total_price));
    }

    @Override
    public void onGetCartFinish(CartUpdateResponse response) {
        if (response.status) applyCart(response);
        else showError(response.code == 0 ? 123 : response.code, response.msg);
    }

    @Override
    public void onUpdateCartFinish(CartUpdateResponse response) {
        onGetCartFinish(response);
    }
}
