/*
 * Loads a card's credit price list for one price type and displays it through the listener's
 * progress, error and list methods. CreditsPriceListener declares those methods, but both
 * callbacks cast the listener to CreditPriceFragment first. Only that class can be passed without
 * a ClassCastException.
 */
package app.task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import app.config.ApiConfig;
import app.ui.CreditPriceFragment;
import app.util.CardApi;

import com.synera.cards.client.models.CreditsPrice;
import com.synera.cards.client.models.CreditsPriceResponse;

import java.util.ArrayList;

public final class CreditsPriceTask extends AsyncTask implements DialogInterface.OnDismissListener
{
	private CreditsPriceListener listener;
	private CardApi repository;
	String priceKey;
	String priceType;

	public interface CreditsPriceListener
	{
		void createProgress();

		void dismisProgress();

		void showError(String msg);

		void showCredits(ArrayList prices);
	}

	@SuppressLint("NewApi")
	protected void onPostExecute(Object result)
	{
		CreditsPriceResponse response = (CreditsPriceResponse) result;

		CreditPriceFragment fragment = (CreditPriceFragment) listener;
		fragment.dismisProgress();

		// A false status shows the message; a true one passes the data list to showCredits.
		if (!response.status)
		{
			String msg = response.msg;
			fragment.showError(msg);
		}
		else
		{
			ArrayList<CreditsPrice> data = response.data;
			fragment.showCredits(data);
		}
	}

	@Override
	protected void onPreExecute()
	{
		CreditPriceFragment priceFragment = (CreditPriceFragment) listener;
		priceFragment.createProgress();
	}

	protected void onProgressUpdate(Object[] progress)
	{
		Integer[] integer = (Integer[]) progress;
	}

	/**
	 * A dismiss cancels the task, which skips onPostExecute and so never reaches dismisProgress.
	 */
	public void onDismiss(DialogInterface dialog)
	{
		cancel(true);
	}

	public CreditsPriceTask(Context context, String cardId, String priceType, CreditsPriceListener listener)
	{
		this.priceKey = cardId;
		repository = new CardApi(context, ApiConfig.DEFAULT);
		this.listener = listener;
		this.priceType = priceType;
	}

	@Override
	protected Object doInBackground(Object... params)
	{
		Integer[] integers = (Integer[]) params;
		return repository.getCreditsPrice(priceKey, priceType);
	}
}
