/*
 * Loads the credits of one card through CardApi on a background thread and shows the listener's
 * progress display while it runs. onPreExecute shows progress. onPostExecute hides it, then
 * reports either the credit list or the error code and message from the CreditResponse.
 */
package app.task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import app.config.ApiConfig;
import app.util.CardApi;

import com.synera.cards.client.models.Credit;
import com.synera.cards.client.models.CreditResponse;

import java.util.ArrayList;

public final class CreditTask extends AsyncTask implements DialogInterface.OnDismissListener
{
	String cardId;
	private CreditListener listener;
	private CardApi repository;

	public interface CreditListener
	{
		void createProgress();

		void dismisProgress();

		void onCreditsLoaded(ArrayList<Credit> credits);

		void onError(int code, String msg);
	}

	@SuppressLint("NewApi")
	protected void onPostExecute(Object result)
	{
		CreditResponse creditResponse = (CreditResponse) result;
		// The listener must be non-null; it is used without checks here and in onPreExecute.
		listener.dismisProgress();

		if (creditResponse.status)
			listener.onCreditsLoaded(creditResponse.data);
		else
			listener.onError(creditResponse.code, creditResponse.msg);
	}

	@Override
	protected void onPreExecute()
	{
		listener.createProgress();
	}

	protected void onProgressUpdate(Object[] progress)
	{
		Integer[] integer = (Integer[]) progress;
	}

	/**
	 * Once cancelled, onPostExecute never runs, so this task does not call dismisProgress after a
	 * dismiss.
	 */
	public void onDismiss(DialogInterface dialog)
	{
		cancel(true);
	}

	public CreditTask(Context context, String cardId, CreditListener listener)
	{
		this.cardId = cardId;
		repository = new CardApi(context, ApiConfig.DEFAULT);
		this.listener = listener;
	}

	@Override
	protected Object doInBackground(Object... params)
	{
		Integer[] integers = (Integer[]) params;
		return repository.fetchCredits(cardId);
	}
}
