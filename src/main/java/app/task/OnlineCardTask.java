/*
 * Resolves a card, makes sure it is stored locally and loads its subscription details, then
 * reports to the context, which must implement OnlineDescriptionListener. doInBackground first
 * syncs card flags. It takes the card id from the server by the app's custom id when
 * ContextUtils.isShopDebug is true, and otherwise from the constructor. With an id, it refreshes
 * the session and feeds, saves the id under "cardid" in the default preferences, syncs cards if no
 * local row exists, and fetches the card detail. onPostExecute maps code 200 to onLoaded and any
 * other code to onLoadFailed, then hides progress.
 */
package app.task;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.BaseBundle;
import android.preference.PreferenceManager;

import app.config.ApiConfig;
import app.util.CardApi;
import app.util.ContextUtils;

import com.synera.cards.client.R;
import com.synera.cards.client.models.OnlineCard;
import com.synera.cards.client.models.ResultResponse;
import com.synera.cards.client.providers.CardProvider;

public final class OnlineCardTask extends AsyncTask implements DialogInterface.OnDismissListener
{
	private boolean subscribed;
	private boolean loadFromServer;
	ContentResolver resolver;
	private boolean self;
	private OnlineDescriptionListener listener;
	private String cardName;
	String cardId;
	private CardApi repository;
	private OnlineCard card;
	private Context context;

	public OnlineCardTask(Context context, String cardId, String cardName)
	{
		// Short form: self starts true and no OnlineCard is passed.
		this(context, cardId, true, cardName, null);
	}

	public OnlineCardTask(Context context, String cardId, boolean isChild, String cardName, OnlineCard card)
	{
		this.subscribed = false;
		this.loadFromServer = false;
		this.cardId = cardId;
		this.card = card;
		this.cardName = cardName;
		this.context = context;
		// self is only a starting value; a successful detail fetch overwrites it with the server's
		// flag.
		this.self = isChild;
		this.loadFromServer = ContextUtils.isShopDebug(context);
		this.resolver = context.getContentResolver();
		try
		{
			this.listener = (OnlineDescriptionListener) context;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(context.toString() + " must implement OnlineDescriptionListener");
		}
		this.repository = new CardApi(context, ApiConfig.DEFAULT);
	}

	public interface OnlineDescriptionListener
	{
		void createProgress();

		void dismisProgress();

		void onLoaded(String cardId, boolean subscribed, boolean self, String cardName, OnlineCard card);

		void onLoadFailed(String cardId, String cardName, ResultResponse response);
	}

	@SuppressLint("NewApi")
	protected void onPostExecute(Object result)
	{
		ResultResponse response = (ResultResponse) result;
		// Both callbacks receive response.id, the id resolved in doInBackground, which can differ
		// from the one given to the constructor.
		if (response.code == 200)
			listener.onLoaded(response.id, this.subscribed, this.self, cardName, card);
		else
			listener.onLoadFailed(response.id, this.cardName, response);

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

	@Override
	protected Object doInBackground(Object... params)
	{
		Object[] integers = params;
		Cursor cursor = null;
		ResultResponse resultResponse = new ResultResponse();
		CardApi api = repository;
		api.syncCardFlags();
		if (this.loadFromServer)
		{
			resultResponse = api.getCardByCustomId(ContextUtils.getAppId(this.context));
			// cardId is replaced with the server's id; if that is null, every step below is
			// skipped and no code is set here.
			cardId = resultResponse.id;

		}
		else if (cardId != null)
			resultResponse.id = cardId;

		if (cardId != null)
		{
			api.getSessionToken();
			api.getFeeds(0, 1L, 1L, cardId);

			SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
			edit.putString("cardid", cardId);
			// commit writes synchronously, and this runs on the background thread.
			edit.commit();

			// The limit in the sort clause returns at most one row; count only records whether any
			// row exists.
			cursor = resolver.query(CardProvider.CARDS_URI, new String[] { "card_id" }, "card_id LIKE ?", new String[] { cardId }, "card_id asc limit 1");
			int count = 0;
			if (cursor != null)
			{
				if (cursor.getCount() > 0)
					count = 1;
				cursor.close();
			}

			// the card is not stored locally yet
			if (count == 0)
				api.syncCards();
			BaseBundle cardData = api.fetchCardDetail(this.cardId);
			// A true status gives code 200 and updates subscribed and self; a false one gives 203
			// with the network error message.
			if (cardData.getBoolean("status"))
			{
				resultResponse.code = 200;
				this.subscribed = cardData.getBoolean("subscribed");
				this.self = cardData.getBoolean("self");
			}
			else
			{
				resultResponse.code = 203;
				resultResponse.msg = this.context.getString(R.string.MSG_NETWORK_ERROR);
			}
		}

		return resultResponse;
	}

	public void onDismiss(DialogInterface dialog)
	{
		cancel(true);
	}
}
