/*
 * Calls confirmUsePoint with a username and password and returns a Boolean that is true only when
 * the response's code is 200.
 */
package app.loaders;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.AsyncTaskLoader;

import org.json.JSONObject;

import app.config.ApiConfig;
import app.util.CardApi;

public final class RequestStatusLoader extends AsyncTaskLoader {
    private Context context = null;
    private String username;
    private String password;

    public RequestStatusLoader(FragmentActivity context, String username, String password) {
        super(context);
        this.context = context;
        this.username = username;
        this.password = password;
    }

    @Override
    protected void onStartLoading() {
        // No result is cached, so every start repeats the request.
        forceLoad();
    }

    @Override
    public Object loadInBackground() {

        // Any exception, including a null response or a missing or non-integer "code", is printed
        // and yields false, as does any code other than 200.
        try {
            CardApi client = new CardApi(context, ApiConfig.CLIENT_ID);
            JSONObject response = client.confirmUsePoint(this.username, this.password);
            if(response.getInt("code") == 200){
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }


}
