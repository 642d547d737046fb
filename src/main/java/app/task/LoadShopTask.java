/*
 * AsyncTask that loads product categories for categoryId in the background. On the UI thread it
 * splits the Response into status, message and data for the listener.
 */
package app.task;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import app.config.ApiConfig;
import app.util.CardApi;
import com.synera.cards.client.models.Response;

import java.util.List;

public final class LoadShopTask extends AsyncTask<Integer, Void, Response> implements DialogInterface.OnDismissListener {
    private CardApi api;
    ShopListener listener=null;
    String categoryId="";

    public LoadShopTask(Context aContext, ShopListener listener, String categoryId) {

        this.categoryId=categoryId;
        api = new CardApi(aContext, ApiConfig.baseUrl);
        this.listener=listener;
    }

    /**
     * Cancelling with interruption makes AsyncTask call onCancelled instead of onPostExecute, so
     * the listener hears nothing after dismissal.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        this.cancel(true);
    }

    @Override
    protected com.synera.cards.client.models.Response doInBackground(Integer... progress) {
        return   api.getProductCategories(categoryId);
    }

    @Override
    protected void onPostExecute(com.synera.cards.client.models.Response result) {


        if (listener != null) {
            // result.data must be a List; its element type is not checked here, so a wrong element
            // type fails only when the listener reads an element.
            listener.onShopFinished(result.status,result.msg,(List< com.synera.cards.client.models.ShopCategory>)result.data);
        }
    }

    public interface ShopListener {
        void onShopFinished(boolean succ, String msg, List< com.synera.cards.client.models.ShopCategory> cat);
    }

}
