/*
 * Queries a map search endpoint for branches matching a tag, an optional keyword and a paging
 * offset, and returns them as a List of Branch. Each start of the loader repeats the request,
 * which runs synchronously with OkHttp on the loader's background thread, and the JSON array under
 * "data" is parsed into Branch objects. Network and parse failures are printed and never thrown,
 * so the caller always gets a list, possibly empty.
 */
package app.loaders;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.AsyncTaskLoader;

import com.synera.cards.client.models.Branch;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.ApiConfig;
import app.util.CardApi;
import app.util.ContextUtils;

public final class BranchSearchLoader extends AsyncTaskLoader {
    private CardApi client;
    private Context context;
    /**
     * offset, keyword and tag are read only when loadInBackground builds the URL, so changing
     * these public fields affects the next load.
     */
    public int offset;
    public String keyword;
    public String tag;

    public BranchSearchLoader(FragmentActivity context,
                                    int offset,
                                    String keyword,
                                    String tag) {
        super(context);

        this.context = context;
        this.offset = offset;
        this.tag = tag;
        this.keyword = keyword;

        client = new CardApi(context, ApiConfig.CLIENT_ID);

        context.getContentResolver();

    }

    @Override
    protected void onStartLoading() {
         forceLoad();
    }

    @Override
    public Object loadInBackground() {
        String locale = ContextUtils.getLanguage2(this.context);
        // Only the keyword is passed through Uri.encode, while locale and tag are inserted as
        // given. Example: the keyword "coffee shop" becomes "coffee%20shop".
        String url = String.format(ApiConfig.mapSearchUrl + "mapsearch/json/search?locale=%s&tag=%s&span=360&limit=10&keyword=%s&key=YOUR_API_KEY&offset=%d",
                locale,
                this.tag,
                Uri.encode(this.keyword),
                this.offset);
        // A null or empty keyword drops the keyword parameter entirely instead of sending it
        // blank, and the URL built above is replaced.
        if(this.keyword == null || this.keyword.isEmpty()){
            url = String.format(ApiConfig.mapSearchUrl + "mapsearch/json/search?locale=%s&tag=%s&span=360&limit=10&key=YOUR_API_KEY&offset=%d",
                    locale,
                    this.tag,
                    this.offset);

        }
        // the API key is masked before logging
        Log.d("debug getBranch", url.replaceAll("key=[^&]*", "key=***"));

        List<Branch> branches = new ArrayList<Branch>();
        try {

            Response httpResponse = null;
            OkHttpClient httpClient = new OkHttpClient();

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            Request request = requestBuilder.build();

            try {
                httpResponse = httpClient.newCall(request).execute();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // A failed execute leaves httpResponse null, which skips parsing and returns the empty
            // list.
            if (httpResponse != null && httpResponse.body() != null) {
                String respond = httpResponse.body().string();
                JSONObject responseJson = new JSONObject(respond);
                JSONArray jBranches = responseJson.getJSONArray("data");
                int size = jBranches.length();
                // Each entry must carry address, id, name, lat, lon and tel. A missing or mistyped
                // field throws JSONException, and the branches parsed before it stay in the
                // returned list.
                for (int j = 0; j < size; j++) {
                    Branch parsedBranch = new Branch();
                    JSONObject branch = jBranches.getJSONObject(j);
                    parsedBranch.address = branch.getString("address");
                    parsedBranch.id = branch.getString("id");
                    parsedBranch.name = branch.getString("name");
                    parsedBranch.lat = branch.getDouble("lat");
                    parsedBranch.lon = branch.getDouble("lon");
                    parsedBranch.tel = branch.getString("tel");
                    branches.add(parsedBranch);
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return branches;
    }

}
