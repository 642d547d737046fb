/*
 * Fetches one page of feed posts for one card through a CardApi client created in onPreExecute.
 * The card id, an "apps" value and a "to" cursor come from the input bundle, and both numbers
 * default to 0. The "after" bound is fixed at 0.
 */
package app.task;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import app.util.CardApi;
import app.config.ApiConfig;

public class GetFeedsByCardTask extends BaseTask<Bundle> {


    public GetFeedsByCardTask(FragmentActivity context,
                        TaskListener taskListener) {
        super(context, taskListener);

    }

    @Override
    protected void onPreExecute() {
        repository = new CardApi(context, ApiConfig.BASE_URL);
        super.onPreExecute();
    }

    @Override
    protected Bundle doInBackground(Bundle... params) {

        Log.d("mymy " + "mGetFeedTask ", "running");

        String card_id = params[0].getString("card_id");
        Log.d("mymy " + "mGetFeedTask ", "running" + ":" + card_id);
        int apps_ = params[0].getInt("apps", 0);
        Log.d("mymy " + "checktask inside", "update task" + apps_ + "");

        Long after_ = 0L;
        long to_ = params[0].getLong("to", 0);

        String token = repository.getSessionToken();
        Bundle result = repository.getFeeds(apps_,to_,after_,card_id);


        // On an "OK" reply, a full page of 10 keeps the repository's "to" cursor, while a shorter
        // page, say 4 items, sets "to" to -1 to mark the end.
        if (result.getString("MSG").contentEquals("OK")) {
            {
                // a page shorter than the limit is the last one
                int limit = 10;
                if (result.getInt("length") == limit) {
                    long to = result.getLong("to");
                } else {
                    result.putLong("to", -1);

                }
            }

        }

        result.putString("task", "getfeeds");
        // The requested "apps" value is written back into the result bundle.
        result.putInt("apps", apps_);
        return result;
    }

}
