/*
 * Fetches a card's credit usage history for one price type and shows it in a
 * CreditHistoryFragment. TransactionListener declares no methods, so onPreExecute and
 * onPostExecute both cast the listener to CreditHistoryFragment. Any other implementation fails
 * with ClassCastException.
 */
package app.task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import app.config.ApiConfig;
import app.ui.CreditHistoryFragment;
import app.util.CardApi;

import com.synera.cards.client.models.CreditTransaction;
import com.synera.cards.client.models.CreditsTransactionResponse;

import java.util.ArrayList;

public final class CreditTransactionTask extends AsyncTask implements DialogInterface.OnDismissListener
{
	String key;
	String type;
	private TransactionListener listener;
	private CardApi repository;

	public interface TransactionListener
	{
	}

	@SuppressLint("NewApi")
	protected void onPostExecute(Object result)
	{
		CreditsTransactionResponse response = (CreditsTransactionResponse) result;
		CreditHistoryFragment fragment = (CreditHistoryFragment) listener;
		fragment.dismisProgress();

		// A false status shows the response message. Otherwise the history list and the response's
		// now value go to showTransactions.
		if (!response.status)
		{
			String msg = response.msg;
			fragment.showError(msg);
		}
		else
		{
			ArrayList<CreditTransaction> history = response.history;
			Double now = response.now;
			fragment.showTransactions(history, now);
		}
	}

	@Override
	protected void onPreExecute()
	{
		CreditHistoryFragment fragment = (CreditHistoryFragment) listener;
		fragment.createProgress();
	}

	protected void onProgressUpdate(Object[] progress)
	{
		Integer[] integer = (Integer[]) progress;
	}

	/**
	 * Cancels with interruption; a cancelled task skips onPostExecute, so the progress shown in
	 * onPreExecute is not dismissed here.
	 */
	public void onDismiss(DialogInterface dialog)
	{
		cancel(true);
	}

	public CreditTransactionTask(Context context, String cardId, String priceType, TransactionListener listener)
	{
		this.key = cardId;
		repository = new CardApi(context, ApiConfig.DEFAULT);
		this.listener = listener;
		this.type = priceType;
	}

	@Override
	protected Object doInBackground(Object... params)
	{
		Integer[] integers = (Integer[]) params;
		// key holds the card id given to the constructor and is passed first, with the price type
		// second.
		return repository.getCreditsUsage(key, type);
	}

}
