/*
 * Runs a full card sync when the device has a network. Card flags, cards and categories are loaded
 * in that order through a new CardApi, and then the last-sync time is stored. A static flag on the
 * sync adapter service is held true for the duration, so the work is skipped while that flag is
 * already set.
 */
package app.task;

import android.content.Context;
import android.os.Bundle;

import app.util.CardApi;
import app.util.ContextUtils;
import com.synera.cards.client.R;
import com.synera.cards.client.services.CardSyncAdapterService;
import app.config.ApiConfig;

public class SyncCardsTask extends BaseTask<Bundle> {

    Context taskContext;

    public SyncCardsTask(Context context,
                         TaskListener taskListener) {
        super(context, taskListener);
        taskContext=context;
    }

    @Override
    protected Bundle doInBackground(Bundle... params) {

        Bundle result = params[0];
        // -1 means no network connection
        if (ContextUtils.getNetworkType(taskContext) != -1) {
            // When the flag is already set, this task skips the work but still reports status true
            // with "ok".
            if (!CardSyncAdapterService.isSyncing) {
                CardSyncAdapterService.isSyncing = true;
                CardApi api = new CardApi(taskContext, ApiConfig.BASE_URL);
                api.syncCardFlags();
                api.syncCards();
                api.loadCategories();
                ContextUtils.setLastSync(System.currentTimeMillis(),taskContext);
                CardSyncAdapterService.isSyncing = false;
            }
            result.putBoolean("status", true);
            result.putString("msg", "ok");
        } else {
            result.putBoolean("status", false);
            result.putString("msg", ContextUtils.getStringRes(taskContext, R.string.MSG_NETWORK_ERROR));
        }
        result.putString("task", "getcards");


        return result;
    }

}
