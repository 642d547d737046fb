/*
 * Fetches news through a fresh CardApi client set in onPreExecute and labels the repository's
 * bundle "news"; the input bundles are not read.
 */
package app.task;

import android.content.Context;
import android.os.Bundle;

import app.util.CardApi;
import app.config.ApiConfig;

public class GetNewsTask extends BaseTask {


    public GetNewsTask(Context context,
                       TaskListener taskListener) {
        super(context, taskListener);

    }

    @Override
    protected void onPreExecute() {
        // The repository is replaced before the background step, so getNews uses a client built
        // with the configured base URL.
        repository = new CardApi(context, ApiConfig.BASE_URL);
        super.onPreExecute();
    }

    @Override
    protected Bundle doInBackground(Bundle[] params) {
        Bundle result = repository.getNews();
        result.putString("task", "news");
        return result;

    }
}
