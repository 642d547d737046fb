/*
 * Logs in with a Facebook access token, user id and app id read from the input bundle. A missing
 * id or token returns an error bundle before any network call. Otherwise the repository's login
 * result is tagged, and on success the current time is stored as the last sync.
 */
package app.task;

import android.os.Bundle;

import app.util.ContextUtils;
import com.synera.cards.client.WelcomeActivity;

public class FacebookLoginTask extends BaseTask {
    private String userId;
    private String accessToken;
    private String appId;


    public FacebookLoginTask(WelcomeActivity context,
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
        userId = params[0].getString("userid");
        appId= params[0].getString("appid");

        // The early-return bundle has no "task" key, unlike the normal path, and the user id
        // message wins when both values are missing.
        if (userId == null || accessToken == null) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("status", false);
            if (userId == null)
                bundle.putString("msg", "Can not get Facebook userid");
            else if (accessToken == null)
                bundle.putString("msg", "Can not get Facebook access token");

            return bundle;
        }

        Bundle result = repository.loginWithFacebook(accessToken, userId,appId);
        result.putString("task", "loginfacebook");
        if(result.getBoolean("status")) {
            ContextUtils.setLastSync(System.currentTimeMillis(),context);
        }
        return result;

    }
}
