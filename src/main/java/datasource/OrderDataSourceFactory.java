package datasource;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;
import androidx.paging.DataSource;
import androidx.paging.PageKeyedDataSource;

import com.synera.cards.client.models.NetworkState;
import com.synera.cards.client.models.Order;
import com.synera.cards.client.models.Response;
import com.synera.cards.client.models.Status;

import java.util.ArrayList;
import java.util.List;

import app.config.ApiConfig;
import app.util.CardApi;

/**
 * Pages the products of one card's shop for the paged lists (shop home, search results). The tag
 * is the keyword filter ("#hot", "#recommended", "#*" or typed words) and the type the category.
 * "#recommended" lists the products picked for the user (/v2_get_products_foryou); everything else
 * comes from /v2_get_credit_products. Pages are keyed by the offset of their first product.
 */
public class OrderDataSourceFactory extends DataSource.Factory<Integer, Order> {

    private final Context context;
    private final String cardId;
    private final String cardName;
    private String tag;
    private String type;
    private final MutableLiveData<NetworkState> networkState = new MutableLiveData<>();

    public OrderDataSourceFactory(Context context, String cardId, String cardName) {
        this.context = context.getApplicationContext();
        this.cardId = cardId;
        this.cardName = cardName;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCardName() {
        return cardName;
    }

    public MutableLiveData<NetworkState> getNetworkState() {
        return networkState;
    }

    @NonNull
    @Override
    public DataSource<Integer, Order> create() {
        return new OrderDataSource(new CardApi(context, ApiConfig.baseUrl), cardId, tag, type, networkState);
    }

    static final class OrderDataSource extends PageKeyedDataSource<Integer, Order> {
        private final CardApi api;
        private final String cardId;
        private final String tag;
        private final String type;
        private final MutableLiveData<NetworkState> networkState;

        OrderDataSource(CardApi api, String cardId, String tag, String type, MutableLiveData<NetworkState> networkState) {
            this.api = api;
            this.cardId = cardId;
            this.tag = tag;
            this.type = type;
            this.networkState = networkState;
        }

        /** One page from the offset; null when the server refused or could not be reached. */
        @SuppressWarnings("unchecked")
        private Response<ArrayList<Order>> fetch(int offset) {
            networkState.postValue(new NetworkState(Status.RUNNING, null));
            Response<ArrayList<Order>> response;
            if ("#recommended".equals(tag) && (type == null || type.isEmpty())) {
                response = (Response<ArrayList<Order>>) api.getProductsForYou(offset, cardId);
            } else {
                response = api.fetchCreditProducts(cardId, cardId, true, offset, tag, type);
            }
            if (response == null || !response.status) {
                networkState.postValue(new NetworkState(Status.FAILED, response == null ? null : response.msg));
                return null;
            }
            networkState.postValue(new NetworkState(Status.SUCCESS, null));
            return response;
        }

        private static List<Order> rows(Response<ArrayList<Order>> response) {
            return response.data != null ? response.data : new ArrayList<Order>();
        }

        /** The offset after this page, or null when the page was empty or reached the total. */
        private static Integer nextKey(int offset, Response<ArrayList<Order>> response, int count) {
            int next = offset + count;
            if (count == 0 || (response.size > 0 && next >= response.size)) return null;
            return next;
        }

        @Override
        public void loadInitial(@NonNull LoadInitialParams<Integer> params, @NonNull LoadInitialCallback<Integer, Order> callback) {
            Response<ArrayList<Order>> response = fetch(0);
            if (response == null) {
                callback.onResult(new ArrayList<Order>(), null, null);
                return;
            }
            List<Order> data = rows(response);
            callback.onResult(data, null, nextKey(0, response, data.size()));
        }

        @Override
        public void loadBefore(@NonNull LoadParams<Integer> params, @NonNull LoadCallback<Integer, Order> callback) {
            // Lists start at offset 0, so there is never a page before the first one.
        }

        @Override
        public void loadAfter(@NonNull LoadParams<Integer> params, @NonNull LoadCallback<Integer, Order> callback) {
            int offset = params.key;
            Response<ArrayList<Order>> response = fetch(offset);
            if (response == null) {
                callback.onResult(new ArrayList<Order>(), null);
                return;
            }
            List<Order> data = rows(response);
            callback.onResult(data, nextKey(offset, response, data.size()));
        }
    }
}
