/*
 * Creates a credits order for a chosen price and drives the purchase screen's progress dialog
 * around it. onPreExecute shows a spinner stored in a static field of the price fragment, and
 * doInBackground sends the card and price ids. onPostExecute dismisses that dialog, then opens the
 * link under "app" or shows the returned message. The listener must be that fragment, because the
 * callbacks cast it.
 */
package app.task;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import app.ui.CreditPriceFragment;
import app.util.CardApi;
import app.util.ContextUtils;
import com.synera.cards.client.R;
import com.synera.cards.client.models.CreditsPrice;
import app.config.ApiConfig;

public class PurchaseCreditsTask extends AsyncTask {
    private PurchaseListener listener;
    private CardApi client;
    private CreditsPrice creditsPrice;
    private Context context;

    public PurchaseCreditsTask(final Context context, final CreditsPrice creditsPrice, PurchaseListener listener) {
        super();
        this.creditsPrice = creditsPrice;
        this.context = context;
        client = new CardApi(context, ApiConfig.BASE_URL);
        this.listener = listener;
    }

    @Override
    protected Bundle doInBackground(Object[] params) {
        return client.createCreditsOrder(creditsPrice.card_id, creditsPrice.cdid, creditsPrice.cdpid);

    }

    @Override
    protected void onPostExecute(Object result) {
        Bundle data = (Bundle) result;
        Dialog dialog = CreditPriceFragment.progressDialog;
        // The dismiss call is guarded because it can throw IllegalArgumentException when the
        // dialog's window is no longer attached, for example after the activity has gone.
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        if (data.getBoolean("status")) {
            data.getString("web");
            ((CreditPriceFragment) listener).openLinePay(data.getString("app"));
        } else {
            ContextUtils.showMessage(((CreditPriceFragment) listener).getContext(), data.getString("msg"));
        }

    }


    @Override
    protected void onPreExecute() {
        Fragment fragment = (CreditPriceFragment) listener;
        try {
            CreditPriceFragment.progressDialog = new ProgressDialog(fragment.getActivity());
            CreditPriceFragment.progressDialog.setMessage(fragment.getString(R.string.buy_progress));
            CreditPriceFragment.progressDialog.setIndeterminate(true);
            CreditPriceFragment.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            CreditPriceFragment.progressDialog.setCancelable(false);
            CreditPriceFragment.progressDialog.show();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        } catch (Exception e) {
            // Any other failure clears the static field, so onPostExecute skips the dismiss.
            CreditPriceFragment.progressDialog = null;
        }
        super.onPreExecute();

    }

    public interface PurchaseListener {
        void openLinePay(String url);
    }
}
