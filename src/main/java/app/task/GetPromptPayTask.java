/*
 * Looks up credits for a payment id through the repository. It returns them together with the
 * requested amount and the account name copied from the input.
 */
package app.task;

import android.content.Context;
import android.os.Bundle;

import com.synera.cards.client.R;

import org.json.JSONException;

public class GetPromptPayTask extends BaseTask<Bundle> {


    public GetPromptPayTask(Context context,
                            TaskListener taskListener) {
        super(context, taskListener);

    }

    @Override
    protected void onPreExecute() {

        super.onPreExecute();

    }

    @Override
    protected Bundle doInBackground(Bundle... params) {

        String promptpayId = params[0].getString("promptpayId");
        // The amount defaults to -1 when the input has no "amount" key.
        Double amount = params[0].getDouble("amount",-1);
        String accountName = params[0].getString("acountname");

        Bundle result;
        try {
            result = repository.getCreditsByPromptPay(promptpayId);
        } catch (JSONException e) {
            e.printStackTrace();
            result = new Bundle();
            result.putBoolean("status", false);
            result.putString("msg", context.getString(R.string.MSG_NETWORK_ERROR));
        }
        result.putDouble("amount", amount);
        result.putString("account_name", accountName);
        result.putString("task", "getcreaditpromptpaytask");
        return result;
    }
}
