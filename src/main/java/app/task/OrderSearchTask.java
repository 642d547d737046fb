/*
 * AsyncTask that fetches orders for creditProductId in the background. Then, on the UI thread, it
 * looks for the first order whose credit_product_id equals orderQuery and gives the listener the
 * match, the whole fetched list and the match position.
 */
package app.task;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import app.config.ApiConfig;
import app.util.CardApi;
import com.synera.cards.client.models.Order;
import com.synera.cards.client.models.Response;

import java.util.ArrayList;
import java.util.Iterator;

public final class OrderSearchTask extends AsyncTask<Integer, Void, Response> implements DialogInterface.OnDismissListener {
    String orderQuery="";
    String creditProductId="";
    private CardApi api;
    OrderSearchListener listener=null;

    public OrderSearchTask(Context aContext, OrderSearchListener listener,String creditProductId, String orderQuery) {

        this.creditProductId=creditProductId;
        this.orderQuery=orderQuery;
        api = new CardApi(aContext, ApiConfig.baseUrl);
        this.listener=listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Once cancelled, onPostExecute and so the listener are skipped.
        this.cancel(true);
    }

    @Override
    protected com.synera.cards.client.models.Response doInBackground(Integer... progress) {
        return   api.fetchCreditProductsSimple(creditProductId);
    }

    @Override
    protected void onPostExecute(com.synera.cards.client.models.Response result) {

        if (listener != null) {

            Order order=null;

            int i = 0;
            // matchIndex stays 0 when nothing matches, the same as a match at position 0; a null
            // order tells the two cases apart.
            int matchIndex=0;

            // When status is false the search is skipped, yet result.data is still cast and passed
            // to the listener.
            if (result.status) {
                for (Iterator<Order> it = ((ArrayList<Order>)result.data).iterator(); it.hasNext(); i++) {
                    Order candidate = it.next();
                    // Example: with ids "a", "b", "b" and query "b", the loop stops at index 1.
                    if (candidate.credit_product_id.contentEquals(orderQuery)) {

                        order = candidate;
                        matchIndex = i;
                        break;

                    }
                }
            }

            listener.onOrderFound(order,((ArrayList<Order>)result.data),matchIndex);
        }
    }

    public interface OrderSearchListener {
        void onOrderFound(Order product,ArrayList<Order> results ,int matchIndex);
    }

}
