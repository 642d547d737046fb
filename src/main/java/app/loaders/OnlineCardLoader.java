/*
 * Loads online cards for a search type, keyword and category through CardApi.getOnlineCards,
 * repeating the request every time the loader starts.
 */
package app.loaders;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.AsyncTaskLoader;

import app.config.ApiConfig;
import app.util.CardApi;
import app.util.ContextUtils;

public final class OnlineCardLoader extends AsyncTaskLoader {
    private CardApi client;
    private Context context;
    public int searchType;
    public String keyword;
    private String category;
    /**
     * Passed unchanged as the fourth argument of getOnlineCards and fixed at construction.
     */
    private boolean refresh = false;

    public OnlineCardLoader(FragmentActivity context,
                                    int type,
                                    String keyword,
                                    String category,
                                    boolean refresh) {
        super(context);

        this.context = context;
        this.searchType = type;
        this.keyword = keyword;
        this.category = category;

        client = new CardApi(context, ApiConfig.CLIENT_ID);

        context.getContentResolver();
        this.refresh = refresh;

    }

    @Override
    protected void onStartLoading() {
         forceLoad();
    }

    /**
     * Loads online cards, or returns {@code null} when there is no network.
     */
    @Override
    public Object loadInBackground() {
        // getNetworkType returning -1 is the only case treated as offline, and every other value
        // sends the request.
        if (ContextUtils.getNetworkType(context) != -1) {
            // The last argument is false here, while UnsubscribedCardsTask passes true.
            return client.getOnlineCards(this.searchType, keyword, this.category,this.refresh, false);
        }
        return null;
    }

}
