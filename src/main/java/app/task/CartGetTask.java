/*
 * Fetches the order detail for one card id off the main thread and hands the resulting
 * CartUpdateResponse to a CartListener on the main thread. The CardApi is built in the
 * constructor, so execute needs no arguments.
 */
package app.task;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import app.config.ApiConfig;
import app.util.CardApi;

import com.synera.cards.client.models.CartUpdateResponse;

public final class CartGetTask extends AsyncTask implements DialogInterface.OnDismissListener
{
	String cardId;
	CartGetTask.CartListener listener;
	CardApi repository;

	@SuppressWarnings("unchecked")
	protected void onPostExecute(Object object)
	{
		CartUpdateResponse cartUpdateResponse = (CartUpdateResponse) object;

		// With no listener the response is dropped.
		if (listener != null)
			listener.onGetCartFinish(cartUpdateResponse);
	}

	@Override
	protected Object doInBackground(Object... params)
	{
		Integer[] integers = (Integer[]) params;

		return repository.getOrderDetail(cardId, "0", "false");
	}

	/**
	 * Empty, so dismissing a dialog does not cancel the fetch.
	 */
	public void onDismiss(DialogInterface p)
	{
	}

	public interface CartListener
	{
		public void onGetCartFinish(CartUpdateResponse response);
	}

	public CartGetTask(String cardId, Context context, CartGetTask.CartListener cartListener)
	{
		this.listener = cartListener;
		this.repository = new CardApi(context, ApiConfig.DEFAULT);
		this.cardId = cardId;
	}
}
