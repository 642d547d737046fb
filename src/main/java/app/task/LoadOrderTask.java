/*
 * AsyncTask that fetches the cart orders for one order id in the background and passes the
 * Response to the optional listener on the UI thread; execute's Integer arguments are ignored.
 */
package app.task;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import app.config.ApiConfig;
import app.util.CardApi;
import com.synera.cards.client.models.CartOrder;
import com.synera.cards.client.models.Response;

import java.util.List;

public final class LoadOrderTask extends AsyncTask<Integer, Void, Response<List<CartOrder>>> implements DialogInterface.OnDismissListener{

    CardApi api;
    LoadOrderListener listener=null;
    String orderId="";

    public LoadOrderTask(String orderId, Context aContext, LoadOrderListener listener) {

        this.listener = listener;
        api = new CardApi(aContext, ApiConfig.baseUrl);
        this.orderId=orderId;
    }
    /**
     * Does not cancel the task, so the listener still gets the response after a dialog is
     * dismissed.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
    }

    /**
     * Declared with a raw Response; it is the same object that onPostExecute receives as
     * Response<List<CartOrder>>.
     */
    protected com.synera.cards.client.models.Response doInBackground(Integer... progress) {

        return api.getCartOrders(orderId);

    }

    @Override
    protected void onPostExecute(com.synera.cards.client.models.Response<List<CartOrder>> response) {


        if (listener != null) {
            listener.onLoadOrderFinish(response);
        }
    }

    public interface LoadOrderListener {
        void onLoadOrderFinish( com.synera.cards.client.models.Response<List<CartOrder>> result);
    }

}
