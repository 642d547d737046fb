/*
 * Subscribes to an online card and turns the server's reply string into one listener action.
 * doInBackground calls subscribeOnlineCard and maps a null reply to the network error text. After
 * "Success" it runs a card sync unless CardSyncAdapterService reports one in progress.
 * onPostExecute then branches on the reply: success, an SMS confirmation, a wrong password, a
 * consent request, or any other text shown as an alert.
 */
package app.task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import app.config.ApiConfig;
import app.util.CardApi;
import app.util.ContextUtils;

import com.synera.cards.client.R;
import com.synera.cards.client.services.CardSyncAdapterService;

public final class SubscribeTask extends AsyncTask implements DialogInterface.OnDismissListener
{
	public static interface SubscribeListener
	{
		void createProgress();

		void dismisProgress();

		void confirmSMS(String cardId, String type, String mobile, String message);

		void watingSMS(String cardId, String type, String mobile);

		void loadSubscribeSuccess(String cardId, String password);

		void showConsent(String cardId);
	}

	String cardId;
	Context context;
	String mobile;
	String password;
	private SubscribeListener listener;
	private final CardApi repository;
	String tag;

	public SubscribeTask(Context context, String cardId, String password, String mobile, String tag, SubscribeListener listener)
	{
		this.cardId = cardId;
		this.mobile = mobile;
		this.password = password;
		this.tag = tag;
		this.context = context;
		context.getContentResolver();
		try
		{
			this.listener = listener;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(context.toString() + " must implement OnSubscribeListener");
		}
		repository = new CardApi(context, ApiConfig.DEFAULT);
	}

	@Override
	protected Object doInBackground(Object... params)
	{
		Object[] integers = params;
		String result = repository.subscribeOnlineCard(cardId, tag);
		if (result == null)
			result = context.getResources().getString(R.string.MSG_NETWORK_ERROR);
		else if (result.contentEquals("Success"))
		{
			// The shared isSyncing flag is raised for the duration of syncCards and lowered
			// afterwards.
			if (!CardSyncAdapterService.isSyncing)
			{
				CardSyncAdapterService.isSyncing = Boolean.TRUE;
				repository.syncCards();
				CardSyncAdapterService.isSyncing = Boolean.FALSE;
			}
		}

		return result;
	}

	@SuppressLint("NewApi")
	protected void onPostExecute(Object value)
	{
		String result = (String) value;
		Log.d("mymy postexecute", result);
		// Checks run in this order, so "Success" is matched before the prefixes; progress stays
		// shown in the "sms" and "Consent" branches.
		if (result.contentEquals("Success"))
		{
			listener.loadSubscribeSuccess(cardId, password);
			listener.dismisProgress();
		}
		else if (result.startsWith("sms"))
		{
			Log.d("mymy start sms", "yoyo");
			// The password goes in the second argument, and the message is the reply with every
			// "sms" removed, so "sms1234" becomes "1234".
			listener.confirmSMS(cardId, password, mobile, result.replace("sms", ""));
		}
		else if (result.startsWith("pass"))
		{
			ContextUtils.showAlert(context, "Wrong password");
			listener.dismisProgress();
		}
		else if (result.startsWith("Consent"))
			listener.showConsent(cardId);
		else
		{
			// Covers every other reply, including the network error text set in doInBackground.
			ContextUtils.showAlert(context, result);
			listener.dismisProgress();
		}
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

	public void onDismiss(DialogInterface dialog)
	{
		cancel(true);
	}
}
