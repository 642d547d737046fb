/*
 * Loads one page of coupons for a card through a CardApi client created in onPreExecute, which
 * replaces the repository before the background step runs. The "to" cursor and the "isvalid"
 * filter come from the input bundle and both default to 0.
 */
package app.task;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import app.util.CardApi;
import app.config.ApiConfig;

public class GetCouponsTask extends BaseTask<Bundle> {


    public GetCouponsTask(FragmentActivity context,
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

        long to_ = params[0].getLong("to", 0);
        int isValid = params[0].getInt("isvalid", 0);

        String token = repository.getSessionToken();
        Bundle result = new Bundle();
        result = repository.fetchCoupons(isValid,to_,card_id);


        // Only an "OK" reply gets the end-of-list marker. With a limit of 10, a returned length of
        // 7 sets "to" to -1, while a length of 10 leaves the repository's "to" as the next cursor.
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

        result.putString("task", "getcoupons");
        result.putInt("valid",isValid);
        return result;
    }

}
