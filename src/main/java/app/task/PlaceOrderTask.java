/*
 * Places an order through a CardApi client created in the constructor with the configured base
 * URL. The constructor captures every order field and doInBackground sends them to placeLineOrder.
 * onPostExecute casts the raw result to LineResponse and passes it to the listener on the main
 * thread.
 */
package app.task;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import app.util.CardApi;
import com.synera.cards.client.models.LineResponse;
import app.config.ApiConfig;

public class PlaceOrderTask extends AsyncTask implements DialogInterface.OnDismissListener {

    PlaceOrderListener listener;
    CardApi client;
    String cardId;
    String cdid;
    String cdpid;
    String amount;
    String price;
    /**
     * The empty default is always overwritten by the constructor, which may assign null.
     */
    String reference = "";

    public PlaceOrderTask(String cardId, final String cdid, final String cdpid, String amount, String price, final Context context, String reference, PlaceOrderListener listener) {
        super();
        this.listener = listener;
        client = new CardApi(context, ApiConfig.BASE_URL);
        this.cardId = cardId;
        this.cdid = cdid;
        this.cdpid = cdpid;
        this.amount = amount;
        this.price = price;
        this.reference = reference;

    }


    @Override
    protected LineResponse doInBackground(Object[] params) {
        // Price is passed before cdpid here, an order that differs from the constructor's.
        return client.placeLineOrder(cardId, cdid, price, cdpid, amount, reference);

    }

    @Override
    protected void onPostExecute(Object result) {
        LineResponse data = (LineResponse) result;
        if (listener != null) listener.onPlaceorderFinish(data);

    }


    @Override
    public void onDismiss(DialogInterface dialog) {

    }

    public interface PlaceOrderListener {

        void onPlaceorderFinish(LineResponse result);

    }
}
