/*
 * Fetches the point balance and transaction history for a card number and PIN and returns them as
 * a PointSummary, whose success flag marks whether the response was usable. The summary is kept in
 * a field, so a restarted loader redelivers it instead of calling the API again.
 */
package app.loaders;

import android.content.Context;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.AsyncTaskLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.ApiConfig;
import app.model.PointHistory;
import app.model.PointSummary;
import app.util.CardApi;

public final class StatementLoader extends AsyncTaskLoader {
    private Context context;

    private String cardPin, cardNo;
    private PointSummary result;

    public StatementLoader(FragmentActivity context, String cardNo, String cardPin) {
        super(context);
        this.context = context;
        this.cardNo = cardNo;
        this.cardPin = cardPin;
    }

    @Override
    protected void onStartLoading() {
        // result is assigned at the start of every load, so after any load, successful or not, a
        // new start delivers that summary and does not reload.
        if (this.result != null) {
            deliverResult(this.result);
        } else {
            forceLoad();
        }
    }

    @Override
    public Object loadInBackground() {
        this.result = new PointSummary();
        try {
            final CardApi client = new CardApi(context, ApiConfig.CLIENT_ID);
            JSONObject response = client.getPoints(cardNo, cardPin);
            if (response != null) {
                if (response.getInt("code") != 200) {
                    this.result.success = false;
                } else {

                    JSONObject data = response.getJSONObject("data");
                    int balance = data.getInt("now");
                    JSONArray jData = data.getJSONArray("history");
                    int expiring = 0;
                    // expiring stays 0 when the key is absent or its value is not an integer.
                    if (data.has("expiring")) {
                        try {
                            expiring = data.getInt("expiring");
                        } catch (JSONException e) {
                            expiring = 0;
                        }
                    }

                    int size = jData.length();

                    ArrayList<PointHistory> datas = new ArrayList<PointHistory>(size);
                    // points and expirePoints are set before the history loop, so if an entry
                    // fails to parse they stay filled while success is false and history is not
                    // set.
                    this.result.points = balance;
                    this.result.expirePoints = expiring;
                    Log.d("debug loadInbackground", "size:" + size);

                    // Each entry needs amount, at, name, balance and transaction_id. The balance
                    // value is not kept, but a missing balance still throws and ends the load.
                    for (int j = 0; j < size; j++) {
                        PointHistory transaction = new PointHistory();
                        JSONObject jTransaction = jData.getJSONObject(j);
                        transaction.amount = jTransaction.getString("amount");
                        transaction.usedAt = jTransaction.getInt("at");
                        transaction.name = jTransaction.getString("name");
                        jTransaction.getString("balance");
                        transaction.usageId = jTransaction.getString("transaction_id");
                        datas.add(transaction);
                    }
                    Log.d("debug loadInbackground datas", "size:" + datas.size());

                    this.result.history = datas;
                    this.result.success = true;

                }

            } else {
                this.result.success = false;
            }

        } catch (Exception e) {
            // Any exception from the API call or from parsing marks the summary unsuccessful and
            // is printed rather than thrown.
            this.result.success = false;
            e.printStackTrace();
        }
        return this.result;
    }
}
