package app.loaders;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import app.config.ApiConfig;
import app.util.CardApi;

/**
 * Sends name, address, phone and memo to usePointProduct and returns its result unchanged. Nothing
 * is cached, so every start submits again.
 */
public final class SubmitLoader extends AsyncTaskLoader {
    private Context context;
    private String name, address, phone, memo;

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
        forceLoad();
    }

    @Override
    public Object loadInBackground() {
        CardApi api = new CardApi(context, ApiConfig.CLIENT_ID);
        return api.usePointProduct(name, address, phone, memo);
    }
}
