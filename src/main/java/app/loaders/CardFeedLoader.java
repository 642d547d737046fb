/*
 * Calls commentFeed for a feed with the account name and secret, then, if that succeeds, reloads
 * the feed's comments from time 0 and returns a Cursor over all stored rows for the feed, newest
 * first.
 */
package app.loaders;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import androidx.loader.content.AsyncTaskLoader;

import com.synera.cards.client.providers.CardProvider;

import app.config.ApiConfig;
import app.util.CardApi;

public final class CardFeedLoader extends AsyncTaskLoader {
    Context context = null;
    String accountName;
    String accountSecret;
    String feedId;

    /**
     * Guards the network calls so they run once per loader instance, and every later load, such as
     * after a restart, returns null.
     */
    boolean loaded = false;
    public CardFeedLoader(Context context, String feedID, String accountName, String accountSecret) {
        super(context);
        this.context = context;

        this.feedId = feedID;
        this.accountName = accountName;
        this.accountSecret = accountSecret;
    }

    @Override
    protected void onStartLoading() {

        forceLoad();

    }

    @Override
    public Object loadInBackground() {


        if (!loaded) {
            loaded = true;

            CardApi client = new CardApi(context, ApiConfig.CLIENT_ID);

            Bundle data = client.commentFeed(feedId, accountName, accountSecret);

            if (data.getBoolean("status")) {

                // 0 is passed as the since value, whereas CardCursorLoader passes its stored
                // timestamp.
                data = client.loadPostComments(String.valueOf(feedId), 0);

                if (data.getBoolean("status")) {
                    // reload from Query
                    ContentResolver resolver = context.getContentResolver();
                    // Unlike the selection in CardCursorLoader, no mdelete condition is applied
                    // here.
                    return resolver.query(CardProvider.POST_COMMENT_URI,
                            new String[]{"_id", "created", "comment", "name", "image","uid"},
                            "feed_id like ?",
                            new String[]{String.valueOf(feedId)},
                            "created desc");

                }
            }

        }
        return null;
    }
}
