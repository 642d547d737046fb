/*
 * Requests a QR verification code for the card id under "CardID" and returns the repository's
 * bundle labelled "otp".
 */
package app.task;

import android.content.Context;
import android.os.Bundle;

public class GetOtpTask extends BaseTask {


    public GetOtpTask(Context context,
                            TaskListener taskListener) {
        super(context, taskListener);

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Bundle doInBackground(Bundle[] params) {


        String cardId = params[0].getString("CardID");


        // The input bundle is only read; the result is the repository's own bundle.
        Bundle result = repository.getQrVerifyCode(cardId);
        result.putString("task", "otp");
        return result;

    }
}
