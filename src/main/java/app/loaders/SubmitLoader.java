package app.loaders;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import app.config.ApiConfig;
import app.util.CardApi;

/**
 * Sends name, address, phone and memo to usePointProduct and returns its result unchanged. It
 * submits once: a restart while the request runs waits for that request's result.
 */
public final class SubmitLoader extends AsyncTaskLoader {
    private Context context;
    private String name, address, phone, memo;
    private boolean submitted;

    public SubmitLoader(Context context,
                               String name,
                               String address,
                               String phone,
                               String memo) {
        super(context);

        this.context = context;
        this.name = name;
        this.address = address;
        this.phone = phone;
        this.memo = memo;
    }

    @Override
    protected void onStartLoading() {
        if (!submitted) {
            submitted = true;
            forceLoad();
        }
    }

    @Override
    public Object loadInBackground() {
        CardApi api = new CardApi(context, ApiConfig.CLIENT_ID);
        return api.usePointProduct(name, address, phone, memo);
    }
}
