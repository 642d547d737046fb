package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.synera.cards.client.R;
import com.synera.cards.client.models.CartOrder;

import java.util.List;

import app.config.ApiConfig;
import app.util.CardApi;
import app.util.ContextUtils;
import app.util.GlideHelper;

/**
 * The orders of a card (order history): picture, order id, date, status and price. Tapping an
 * order hands its id to the listener, which opens its details.
 */
public class OrderHistoryAdapter extends RecyclerView.Adapter<OrderHistoryAdapter.OrderHolder> {

    /** Opens the details of an order. */
    public interface OrderListener {
        void loadOrder(String orderId);
    }

    /** The shop screen's name for the listener (ShopList). */
    public interface OnOrderClickListener extends OrderListener {
    }

    /** The order history screen's name for the listener (OrderHistoryActivity). */
    public interface OnOrderSelectedListener extends OrderListener {
    }

    private final Context context;
    private final LayoutInflater inflater;
    private final OrderListener listener;
    private final String imageUrlFormat = ApiConfig.BASE_URL + "%s?token=%s&uuid=%s";
    private final String token;
    private final String uuid;
    private List<CartOrder> orders;

    public OrderHistoryAdapter(Context context, List<CartOrder> orders, OrderListener listener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.orders = orders;
        this.listener = listener;
        CardApi api = new CardApi(context, ApiConfig.BASE_URL);
        this.token = api.getSessionToken();
        this.uuid = api.getSessionId();
    }

    public void setItems(List<CartOrder> orders) {
        this.orders = orders;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return orders == null ? 0 : orders.size();
    }

    @NonNull
    @Override
    public OrderHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new OrderHolder(inflater.inflate(R.layout.item_cart_order, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull OrderHolder holder, int position) {
        CartOrder order = orders.get(position);
        holder.orderId = order.id;
        holder.title.setText("Order ID:" + order.id);
        holder.date.setText(ContextUtils.formatDateTime((int) order.update_date, ContextUtils.getLocale(context)));
        holder.status.setText(order.status_name);
        holder.price.setText(ContextUtils.formatCurrency(context, order.price, "THB"));
        String url = String.format(imageUrlFormat, order.image, token, uuid);
        GlideHelper.with(context).load(url).centerCrop().into(holder.image);
    }

    final class OrderHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView image;
        final TextView title, date, status, price;
        String orderId;

        OrderHolder(View view) {
            super(view);
            image = view.findViewById(R.id.imageview);
            title = view.findViewById(R.id.order_title);
            date = view.findViewById(R.id.order_time);
            status = view.findViewById(R.id.order_status);
            price = view.findViewById(R.id.total_price);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null && orderId != null) listener.loadOrder(orderId);
        }
    }
}
