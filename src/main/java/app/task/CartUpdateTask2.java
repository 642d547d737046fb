/*
 * Sends one cart item update off the main thread, using the cart id, item id, quantity and
 * timestamp fixed at construction. It passes the CartUpdateResponse from CardApi to a
 * CartUpdateListener.
 */
package app.task;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import app.config.ApiConfig;
import app.util.CardApi;

import com.synera.cards.client.models.CartUpdateResponse;

public final class CartUpdateTask2 extends AsyncTask implements DialogInterface.OnDismissListener
{
	String cartId;
	String itemId;
	int quantity;
	long timestamp;
	CartUpdateListener listener;
	CardApi repository;

	@SuppressWarnings("unchecked")
	protected void onPostExecute(Object object)
	{
		CartUpdateResponse cartUpdateResponse = (CartUpdateResponse) object;

		if (listener != null)
			listener.onUpdateCartFinish(cartUpdateResponse);
	}

	@Override
	protected Object doInBackground(Object... params)
	{
		Integer[] integers = (Integer[]) params;

		// updateCart takes quantity and timestamp first, the reverse of the constructor, where the
		// cart and item ids lead.
		return repository.updateCart(quantity, timestamp, cartId, itemId);
	}

	/**
	 * Does nothing, so dismissing a dialog does not stop the update.
	 */
	public void onDismiss(DialogInterface p)
	{
	}

	public interface CartUpdateListener
	{
		void onUpdateCartFinish(CartUpdateResponse response);
	}

	public CartUpdateTask2(String cartId, String itemId, int quantity, long timestamp, Context context, CartUpdateListener cartListener)
	{
		this.listener = cartListener;
		this.repository = new CardApi(context, ApiConfig.DEFAULT);
		this.cartId = cartId;
		this.itemId = itemId;
		this.quantity = quantity;
		this.timestamp = timestamp;
	}
}
