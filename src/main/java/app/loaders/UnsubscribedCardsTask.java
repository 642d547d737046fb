/*
 * Fetches online cards for a type and keyword on a background thread, keeps those not marked as
 * subscribed, and on the main thread passes them to the card list along with the keyword and type
 * used. Nothing is delivered when offline or when no card remains.
 */
package app.loaders;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.synera.cards.client.fragments.CardlistFragment;
import com.synera.cards.client.models.OnlineCard;

import java.util.ArrayList;
import java.util.List;

import app.config.ApiConfig;
import app.util.CardApi;
import app.util.ContextUtils;

/**
 * Fetches online cards the user has not subscribed to and hands them to the card list.
 */
public final class UnsubscribedCardsTask extends AsyncTask<String, Integer, List<OnlineCard>> {
    private Context context;
    private CardApi client;
    private CardListCallback callback;
    public String keyword;
    private int typeId;

    /**
     * callback must be a CardlistFragment or null, because onPostExecute casts it to that class.
     */
    public UnsubscribedCardsTask(Activity context,String keyword, CardListCallback callback, int typeId) {
        this.context = context;
        this.keyword = keyword;
        this.client = new CardApi(context, ApiConfig.CLIENT_ID);
        context.getContentResolver();
        this.callback = callback;
        this.typeId = typeId;
    }

    @Override
    protected List<OnlineCard> doInBackground(String... param) {

        // Returns null when offline and an empty list when getOnlineCards returns null, and both
        // lead onPostExecute to deliver nothing.
        if (ContextUtils.getNetworkType(context) != -1) {

            List<OnlineCard> cards = client.getOnlineCards(this.typeId, keyword,"", false,true);
            ArrayList<OnlineCard> results= new ArrayList<OnlineCard>();
            if (cards != null) {
                for (OnlineCard card: cards) {
                    if(!card.isSubscribed) {
                        results.add(card);
                    }
                }
            }
            return results;
        }
        return null;
    }

    @Override
    protected void onPostExecute(List<OnlineCard> data) {
        if (data != null) {
            if(!data.isEmpty()) {
                if (callback != null) {
                    // keyword is read at delivery time, so a change to the public field during the
                    // request changes what is delivered.
                    String copyPreKeyword = keyword;
                    int copyPreType = typeId;
                    ((CardlistFragment) callback).deliverCards(copyPreKeyword, data, copyPreType);
                }
            }
        }

    }

    public interface CardListCallback {
    }

}
