package app.task;

import android.content.Context;
import android.os.AsyncTask;

import app.config.ApiConfig;
import app.util.CardApi;

import com.synera.cards.client.models.CartUpdateResponse;

/**
 * Puts the items of an earlier order of the card back into its cart (/v2_shop_reorder) off the
 * main thread and hands the resulting cart to the callback.
 */
public final class ReorderTask extends AsyncTask<Integer, Void, CartUpdateResponse> {
    String orderId;
    String cardId;
    OrderUpdateCallback callback;
    CardApi api;

    public ReorderTask(Context context, String orderId, String cardId, OrderUpdateCallback callback) {
        this.api = new CardApi(context, ApiConfig.baseUrl);
        this.orderId = orderId;
        this.cardId = cardId;
        this.callback = callback;
    }

    @Override
    protected CartUpdateResponse doInBackground(Integer... params) {
        return api.reorderCart(cardId, orderId);
    }

    @Override
    protected void onPostExecute(CartUpdateResponse result) {
        if (callback != null) {
            callback.onReorderFinish(result);
        }
    }
}
