/*
 * Syncs one page of posts through a CardApi client rebuilt in onPreExecute. syncPosts gets only
 * the "to" cursor (default 0) and a fixed "after" of 0. The card id is only logged.
 */
package app.task;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import app.util.CardApi;
import app.config.ApiConfig;

public class GetFeedsTask extends BaseTask<Bundle> {


    public GetFeedsTask(FragmentActivity context,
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

        Log.d("mymy " + "mGetFeedTask ", "running" + ":" + params[0].getString("card_id"));
        int apps_ = params[0].getInt("apps", 0);
        Log.d("mymy " + "checktask inside", "update task" + apps_ + "");

        Long after_ = 0L;
        long to_ = params[0].getLong("to", 0);

        String token = repository.getSessionToken();
        Bundle result = new Bundle();
        result = repository.syncPosts(to_, after_);


        // On "OK", any length other than 10 counts as the last page and sets "to" to -1; exactly
        // 10 leaves the repository's cursor in place.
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
        // The requested "apps" value is written into the result even though syncPosts does not
        // receive it.
        result.putInt("apps", apps_);
        return result;
    }

}
