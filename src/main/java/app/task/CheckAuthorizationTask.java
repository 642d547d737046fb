/*
 * Fetches JSON from a URL passed under the "CardID" key. It reduces the reply to a boolean
 * "status" taken from the response's "success" field, returned with the URL and a task tag.
 */
package app.task;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckAuthorizationTask extends BaseTask<Bundle> {

    public CheckAuthorizationTask(Context context,
                                  TaskListener taskListener) {
        super(context, taskListener);

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected Bundle doInBackground(Bundle... params) {

        String url = params[0].getString("CardID");

        Bundle result = new Bundle();
        result.putString("url",url);
        JSONObject response = repository.fetchJson(url);
        // A missing or non-boolean "success" field throws JSONException, which is reported as
        // status false rather than failing the task.
        try {
            result.putBoolean("status", response.getBoolean("success"));
        }
        catch (JSONException e){
            result.putBoolean("status", false);
            e.printStackTrace();
        }

        result.putString("task", "authorizationretuncheck");
        return result;
    }

}
