/*
 * Fetches comments for one feed through CardApi and, when that succeeds, returns a Cursor over the
 * locally stored comments for the feed, newest first.
 */
package app.loaders;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import com.synera.cards.client.providers.CardProvider;

import app.config.ApiConfig;
import app.util.CardApi;

public final class CardCursorLoader  extends AsyncTaskLoader {
    String feedId;
    Context context;
    /**
     * Timestamp passed to loadPostComments. After each successful load it becomes the "min" value
     * from the response, so the next load on the same instance continues from there.
     */
    long since;

    public CardCursorLoader(long since, String feedID, Context context) {
        super(context);
        this.context = context;
        this.feedId = feedID;
        this.since = since;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public Object loadInBackground() {
        CardApi client = new CardApi(this.context, ApiConfig.CLIENT_ID);
        Log.d("debug loadinbackground", "0;" + since);
        Bundle data = client.loadPostComments(String.valueOf(feedId), since);

        Cursor cursor = null;
        // When status is false the method returns null instead of a cursor, and since keeps its
        // value.
        if (data.getBoolean("status")) {
            ContentResolver resolver = this.context.getContentResolver();

            // Rows whose mdelete is not 0 are left out.
            cursor =  resolver.query(CardProvider.POST_COMMENT_URI,
                    new String[]{"_id", "created", "comment", "name", "image", "uid"},
                    "feed_id like ? and mdelete = 0",
                    new String[]{String.valueOf(feedId)},
                    " created desc");
            since = data.getLong("min");
        }
        Log.d("debug loadinbackground out", "0;" + since);
        return cursor;
    }

}
