/*
 * Fetches card detail for the value under "CardID" through the repository and returns that bundle
 * tagged "onlinedescription".
 */
package app.task;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class GetOnlineDescriptionTask extends BaseTask<Bundle> {



    public GetOnlineDescriptionTask(final Context context,
                                    TaskListener taskListener) {
        super(context, taskListener);

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Bundle doInBackground(Bundle... params) {

        Log.d("mymy " + "getOnlineDescryption", "yoyo");
        String url = params[0].getString("CardID");

        // The "CardID" value goes unchanged to fetchCardDetail, and the repository's own bundle is
        // returned, not a new one.
        Bundle bundle=repository.fetchCardDetail(url);
        bundle.putString("task","onlinedescription");

        return bundle;
    }

}
