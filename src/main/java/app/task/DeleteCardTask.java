/*
 * Deletes a card both locally and online. It marks the card's provider row with flag "D", asks
 * CardApi to delete the card online, and on success broadcasts a card update intent carrying the
 * id and status "d". The context must implement DeleteCardListener, which drives the progress
 * display and receives onDeleted.
 */
package app.task;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import app.config.ApiConfig;
import app.util.CardApi;

import com.synera.cards.client.R;
import com.synera.cards.client.providers.CardProvider;

public final class DeleteCardTask extends AsyncTask implements DialogInterface.OnDismissListener
{
	private final Context context;
	String cardId;
	private DeleteCardListener listener;
	private final CardApi repository;

	public interface DeleteCardListener
	{
		void createProgress();

		void dismisProgress();

		void onDeleted(String cardId);
	}

	public DeleteCardTask(Context context, String cardId)
	{
		this.context = context;
		this.cardId = cardId;
		context.getContentResolver();
		try
		{
			// A context that is not a DeleteCardListener is rejected here, before any work starts.
			listener = (DeleteCardListener) context;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(context.toString() + " must implement OnDeleteListener");
		}
		repository = new CardApi(context, ApiConfig.DEFAULT);
	}

	@Override
	protected Object doInBackground(Object... params)
	{
		Object[] integers = params;
		ContentValues values = new ContentValues();
		// Seconds since the epoch, narrowed to int for the changed column.
		int changed = (int) (System.currentTimeMillis() / 1000);

		values.put("flag", "D");
		values.put("changed", changed);
		ContentResolver resolver = context.getContentResolver();
		// The local row is marked before the online call, so it stays flagged "D" whatever the
		// server replies.
		resolver.update(CardProvider.CARDS_URI, values, "card_id like ?", new String[] { cardId });

		String result = repository.deleteOnlineCard(cardId);
		Log.d("mymy delete", "delete" + result + cardId);
		// A null result is handled like "Success", so the broadcast also goes out when
		// deleteOnlineCard returns null.
		if (result == null || result.contentEquals("Success"))
		{
			Log.d("mymy delete", "delete" + cardId);
			Intent intent = new Intent();
			intent.putExtra("id", cardId);
			intent.putExtra("status", "d");
			intent.setAction(context.getString(R.string.action_update_card));
			intent.addCategory(context.getString(R.string.account_authority));
			context.sendBroadcast(intent);
		}

		// The returned value is always 0, so onPostExecute calls onDeleted whenever the task
		// finishes without being cancelled.
		return 0;
	}

	@SuppressLint("NewApi")
	protected void onPostExecute(Object result)
	{
		Integer integer = (Integer) result;

		if (integer == 0)
			listener.onDeleted(cardId);

		listener.dismisProgress();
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
