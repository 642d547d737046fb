/*
 * Background task that posts a comment with an image reference for a card through the inherited
 * repository. It reports the outcome in a Bundle tagged "addcomments" that carries a boolean
 * status and the returned status text as msg.
 */
package app.task;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import app.util.ContextUtils;

public final class AddCommentTask extends BundleTask {



    public AddCommentTask(FragmentActivity activity, BaseTask.TaskListener _listener) {
        super(activity, _listener);

    }

    @Override
    protected Bundle doInBackground(Bundle... param) {

        Log.d("mymy mGetFeedTask ", "running");


        String cardId = param[0].getString("card_id");
        String msg = param[0].getString("msg");
        String image = param[0].getString("image");

        String status = this.repository.addCardComment(cardId, msg, image);


        Bundle bundle = new Bundle();

        // Only the exact text "Success" counts as success, and only then is the local image file
        // deleted.
        if (status.contentEquals("Success")) {
            bundle.putBoolean("status", true);
            ContextUtils.deleteFile(image);
        } else {
            bundle.putBoolean("status", false);
        }


        bundle.putString("task", "addcomments");
        bundle.putString("msg", status);

        return bundle;
    }

}
