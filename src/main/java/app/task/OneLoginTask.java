/*
 * Logs in through the repository's third-party call with the access token from the input bundle
 * and tags the result "onelogin". When its status is true, it records the current time as the last
 * sync.
 */
package app.task;

import android.content.Context;
import android.os.Bundle;

import app.util.ContextUtils;

public class OneLoginTask extends BaseTask {
    private String accessToken;


    public OneLoginTask(Context context,
                             TaskListener taskListener) {
        super(context, taskListener);

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Bundle doInBackground(Bundle[] params) {
        accessToken = params[0].getString("access_token");


        Bundle bundle = new Bundle();
        bundle.putBoolean("status", false);
        bundle.putString("msg", "Can not get One userid");

        Bundle result = repository.loginThirdParty(accessToken);
        result.putString("task", "onelogin");
        // A missing "status" key reads as false, so no sync time is stored.
        if(result.getBoolean("status")) {
            ContextUtils.setLastSync(System.currentTimeMillis(),context);
        }
        return result;

    }
}
