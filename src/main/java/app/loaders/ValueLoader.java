/*
 * Returns the result of CardApi.getRewards for a query string and requests it anew each time the
 * loader starts. query is read at load time, so changing the public field affects the next load.
 */
package app.loaders;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import app.config.ApiConfig;
import app.util.CardApi;

public final class ValueLoader extends AsyncTaskLoader {
    private CardApi client;
    public String query;

    public ValueLoader(Context context, String query) {
        super(context);

        client = new CardApi(context, ApiConfig.CLIENT_ID);
        this.query = query;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public Object loadInBackground() {
        return client.getRewards(this.query);
    }
}
