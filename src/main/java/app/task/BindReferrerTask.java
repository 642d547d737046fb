/*
 * Sends a card id and referrer code to the repository's referrer binding call off the main thread.
 * It then labels the returned bundle "bindreferer" and copies the referrer code into it.
 */
package app.task;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

public class BindReferrerTask extends BaseTask<Bundle> {

    public BindReferrerTask(FragmentActivity context,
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
        String referer = params[0].getString("referer");
        // The repository's bundle replaces the input one, so no other input keys carry over.
        result = repository.bindReferrerCode(card_id,referer);
        result.putString("task", "bindreferer");
        result.putString("referer",referer);
        return result;
    }
}
