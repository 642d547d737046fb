/*
 * Updates a cart line through a CardApi client that is built at construction time with the
 * configured base URL. The constructor captures all order fields and doInBackground passes them to
 * updateCart. onPostExecute then casts the raw result back to CartUpdateResponse and hands it to
 * the listener on the main thread.
 */
package app.task;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import app.util.CardApi;
import com.synera.cards.client.models.CartUpdateResponse;
import app.config.ApiConfig;

public class CartUpdateTask extends AsyncTask implements DialogInterface.OnDismissListener {

    CartUpdateListener listener;
    CardApi client;
    String cardId;
    String cdid;
    String cdpid;
    String amount;
    String price;
    String reference;

    public CartUpdateTask(String cardId, final String cdid, final String cdpid, String amount, String price,String reference, final Context context, CartUpdateListener listener) {
        super();
        this.listener = listener;
        client = new CardApi(context, ApiConfig.BASE_URL);
        this.cardId = cardId;
        this.cdid = cdid;
        this.cdpid = cdpid;
        this.amount = amount;
        this.price = price;
        this.reference=reference;

    }


    @Override
    protected CartUpdateResponse doInBackground(Object[] params) {
        // The argument order differs from the constructor's: price comes before cdpid here.
        return client.updateCart(cardId, cdid, price, cdpid, amount,reference);

    }

    @Override
    protected void onPostExecute(Object result) {
        CartUpdateResponse data = (CartUpdateResponse) result;
        // With a null listener the response is simply dropped.
        if (listener != null) listener.onPlaceorderFinish(data);

    }


    @Override
    public void onDismiss(DialogInterface dialog) {

    }

    public interface CartUpdateListener {

        void onPlaceorderFinish(CartUpdateResponse result);

    }
}
