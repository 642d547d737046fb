/*
 * Asks the repository for a helpdesk message timestamp, passing the card id and the input "to"
 * value. It turns the answer into a "status" flag plus the timestamp, tagged "msg".
 */
package app.task;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import app.util.CardApi;
import app.config.ApiConfig;

public class GetMessageStatusTask extends BaseTask<Bundle> {


    public GetMessageStatusTask(FragmentActivity context,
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


        Bundle result = new Bundle();

        // getLong returns 0 when the input has no "to" key.
        long to = params[0].getLong("to");
        String card_id = params[0].getString("card_id");
        long timestamp = repository.getHelpdeskMessage(params[0].getLong("to"), card_id);
        // A timestamp of zero or below counts as no message: status becomes false and no
        // "timestamp" key is written.
        if (timestamp > 0) {
            Log.d("mymy " + "getMSG ", "true" + ";" + timestamp);
            result.putBoolean("status", true);
            result.putLong("timestamp",timestamp);
        }
        else {
            Log.d("mymy " + "getMSG ", "false" + timestamp);
            result.putBoolean("status", false);
        }

        result.putString("task", "msg");
        return result;
    }


}
