/*
 * Binds or unbinds a plastic card to a card in the background, and the "isbind" flag in the input
 * bundle picks which repository call runs. The repository's bundle replaces the input one. The
 * task tag, the plastic value and the flag are then copied into it, so the result shows which
 * action ran.
 */
package app.task;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class BindPlasticTask extends BaseTask<Bundle> {


    public BindPlasticTask(final Context context,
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
        String cardId = params[0].getString("card_id");
        String plastic = params[0].getString("plastic");
        boolean profile=params[0].getBoolean("profile");

        Log.d("mymy " + "plastictask", cardId + ";" + plastic);
        boolean isbind = params[0].getBoolean("isbind");
        if (isbind) {
            result = repository.bindPlasticCard(cardId, plastic,profile);
        } else {

            // Unbinding does not use the "profile" flag; only binding passes it on.
            result = repository.unbindPlasticCard(cardId, plastic);
        }

        result.putString("task", "bindplastic");
        result.putString("plastic", plastic);
        result.putBoolean("isbind", isbind);

        return result;
    }

}
