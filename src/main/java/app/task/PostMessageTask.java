/*
 * Posts a helpdesk message with text and an image path for a card, and reports the outcome as a
 * "status" flag tagged "postsmsg".
 */
package app.task;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.util.ContextUtils;

public class PostMessageTask extends BundleTask {


    public PostMessageTask(FragmentActivity context,
                           TaskListener taskListener) {
        super(context, taskListener);

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Bundle doInBackground(Bundle[] params) {
        Bundle result = new Bundle();
        if (repository.postHelpdeskMessage(params[0].getString("card_id"),
                params[0].getString("msg"),
                params[0].getString("image"))) {
            result.putBoolean("status", true);
            // The local image file is deleted only after a successful post; a failed post leaves
            // the file in place.
            ContextUtils.deleteFile(params[0].getString("image"));
        } else {
            result.putBoolean("status", false);
        }
        result.putString("task", "postsmsg");
        return result;
    }
}
