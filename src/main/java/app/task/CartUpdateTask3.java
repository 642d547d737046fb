/*
 * AsyncTask that requests order details for a cart and order id on a background thread, then hands
 * the CartUpdateResponse to the optional listener on the UI thread. The Integer arguments passed
 * to execute are ignored.
 */
package app.task;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import app.config.ApiConfig;
import app.util.CardApi;
import com.synera.cards.client.models.CartUpdateResponse;

public final class CartUpdateTask3 extends AsyncTask<Integer, Void, CartUpdateResponse> implements DialogInterface.OnDismissListener{
    /**
     * status is passed as given to getOrderDetail; the four-argument constructor leaves it at the
     * string "false".
     */
    String cartId="",orderId="",status="false";
    CartUpdateListener listener=null;
    CardApi api;

    public CartUpdateTask3(String cartId, String orderId, Context aContext,String status, CartUpdateListener listener) {

        this.listener = listener;
        api = new CardApi(aContext, ApiConfig.baseUrl);
        this.cartId=cartId;
        this.orderId=orderId;
        this.status=status;
    }
    public CartUpdateTask3(String cartId, String orderId, Context aContext, CartUpdateListener listener) {

        this.listener = listener;
        api = new CardApi(aContext, ApiConfig.baseUrl);
        this.cartId=cartId;
        this.orderId=orderId;

    }
    /**
     * Leaves the task running when a dialog it listens to is dismissed.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
    }


    protected com.synera.cards.client.models.CartUpdateResponse doInBackground(Integer... progress) {

        return api.getOrderDetail(cartId,orderId,status);
    }

    @Override
    protected void onPostExecute(com.synera.cards.client.models.CartUpdateResponse result) {


        // With a null listener the result is simply dropped.
        if (listener != null) {
            listener.onGetOrderFinish(result);
        }
    }

    public interface CartUpdateListener {
        void onGetOrderFinish( com.synera.cards.client.models.CartUpdateResponse result);
    }

}
