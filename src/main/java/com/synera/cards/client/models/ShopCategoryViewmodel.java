package com.synera.cards.client.models;

import android.content.Context;
import android.os.AsyncTask;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.List;

import app.task.LoadShopTask;

/** The shop categories of one card (/v2_shop_productcategory). */
public class ShopCategoryViewmodel extends ViewModel implements LoadShopTask.ShopListener {

    private final MutableLiveData<List<ShopCategory>> category = new MutableLiveData<>();

    /** Loads (again) the categories of the card; a failed load gives null. */
    public void init(Context context, String cardId) {
        new LoadShopTask(context, this, cardId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
    }

    public LiveData<List<ShopCategory>> getCategory() {
        return category;
    }

    @Override
    public void onShopFinished(boolean succ, String msg, List<ShopCategory> cat) {
        category.setValue(succ ? cat : null);
    }
}
