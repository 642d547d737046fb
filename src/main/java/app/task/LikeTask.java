/*
 * Likes or unlikes a feed item depending on the boolean "like" in the input bundle, and returns
 * the repository's result tagged "Like".
 */
package app.task;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

public class LikeTask extends BaseTask<Bundle> {

    public LikeTask(FragmentActivity context,
                             TaskListener taskListener) {
        super(context, taskListener);

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }


    @Override
    protected Bundle doInBackground(Bundle... params) {
        Bundle result = params[0];
        String card_id = params[0].getString("card_id");
        String feedId = params[0].getString("feed_id");
        // A missing "like" key reads as false, so the default action is to unlike.
        if(Boolean.valueOf(params[0].getBoolean("like"))) {
            result = repository.likeFeed(feedId);
        }
        else {
             result = repository.unlikeFeed(feedId);
        }
        result.putString("task", "Like");
        return result;
    }

}
