/*
 * Shows a paged list of orders in a compact row. Each row has an image from the order's image
 * path, the screen scale and the session values, plus an HTML-stripped name, a formatted price and
 * an optional struck-through old price. The row layout is chosen per adapter, and taps go to the
 * OrderActionListener given at construction. Each holder's constructor sets the adapter-wide image
 * scale that binding reads.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.synera.cards.client.R;
import com.synera.cards.client.models.Order;

import app.config.ApiConfig;
import app.listener.OrderActionListener;
import app.util.CardApi;
import app.util.ContextUtils;
import app.util.GlideHelper;

public final class OrderNgAdapter extends PagedListAdapter<Order, OrderNgAdapter.OrderNgViewHolder> {

    private LayoutInflater inflater;
    private OrderActionListener listener;
    public Context context;
    /**
     * Whole-number density bucket written by holder constructors; onBindViewHolder reads it to
     * pick the image size segment.
     */
    private int imageScale;

    @LayoutRes
    private int layoutRes = R.layout.item_orders_ng;

    public OrderNgAdapter(Context context, OrderActionListener listener) {
        super(Order.DIFF_CALLBACK);
        this.context = context;
        this.listener = listener;
        inflater = LayoutInflater.from(this.context);
    }

    /**
     * Switches new rows to the wide layout. Holders already created keep the layout they were
     * inflated with, so call this before the list is first shown.
     */
    public void useWidthLayout() {
        layoutRes = R.layout.item_orders_ng_width;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public OrderNgViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new OrderNgViewHolder(context, inflater.inflate(layoutRes, parent, false), listener);
    }

    public final class OrderNgViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        OrderActionListener listener;
        ImageView imageView;
        AppCompatTextView name;
        TextView price;
        TextView priceDiscount;
        String token, uuid;
        String urlFormat = ApiConfig.BASE_URL + "%s?token=%s&uuid=%s";
        private Order order;

        public OrderNgViewHolder(Context context, View view, OrderActionListener listener) {
            super(view);
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            float density = displayMetrics.density;
            imageScale = 1;
            if (density > 1) {
                // Rounds density up, never below 1: 2.75 gives 3 and 1.0 gives 1.
                imageScale = (int) Math.ceil(density);
            }
            this.listener = listener;
            imageView = (ImageView) view.findViewById(R.id.imageView2);
            name = (AppCompatTextView) view.findViewById(R.id.item_name);
            price = (TextView) view.findViewById(R.id.item_price);
            priceDiscount = (TextView) view.findViewById(R.id.item_price_discount);
            // Strike-through added to the existing paint flags marks the pre-discount price as the
            // old one.
            priceDiscount.setPaintFlags(priceDiscount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            CardApi cardApi = new CardApi(context, ApiConfig.BASE_URL);
            token = cardApi.getSessionToken();
            // Session values are read once per holder and reused in every bind of it.
            uuid = cardApi.getSessionId();
            view.setOnClickListener(this);
            view.findViewById(R.id.parent_click).setOnClickListener(this);
        }

        /**
         * Stores the order that later clicks on this holder report; onBindViewHolder calls it on
         * each bind.
         */
        public void setOrder(Order order) {
            this.order = order;
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.trybutton) {
                if (listener != null) {

                    listener.onTry(order);
                }
            } else {
                if (listener != null) {

                    listener.onOrderClick(order);
                }
            }
        }
    }


    @Override
    public void onBindViewHolder(@NonNull final OrderNgViewHolder holder, final int position) {
        Order order = getItem(position);
        if (order != null) {

            // Replaces the last path segment with the scale: "media/p7/full.jpg" at scale 2
            // becomes "media/p7/2". A path without '/' makes substring throw.
            String imageFileName = order.image.substring(0, order.image.lastIndexOf('/'));
            String imageUrl = String.format(holder.urlFormat, imageFileName + "/" + imageScale, holder.token, holder.uuid);
            GlideHelper.with(context)
                    .load(imageUrl)
                    .centerCrop()
                    .into(holder.imageView);
            android.text.Spanned titleName = android.text.Html.fromHtml(order.product_name);
            holder.name.setText(titleName.toString());
            holder.setOrder(order);

            float priceFloat = order.product_price;
            float priceDiscountFloat = order.product_price_beforediscount;
            String currencyCode = order.currency;
            // A negative price blanks the price text; zero and above are formatted by
            // formatCurrencyOrFree.
            if (priceFloat < 0) {
                holder.price.setText("");
            } else {
                holder.price.setText(ContextUtils.formatCurrencyOrFree(context, priceFloat, currencyCode));
            }
            // The old price is shown only when it is above zero. INVISIBLE keeps its space, so the
            // row keeps the same shape with or without a discount.
            if (priceDiscountFloat > 0) {
                holder.priceDiscount.setVisibility(View.VISIBLE);
                holder.priceDiscount.setText(ContextUtils.formatCurrencyOrFree(context, priceDiscountFloat, currencyCode));
            } else {
                holder.priceDiscount.setVisibility(View.INVISIBLE);
            }

        }
    }
}
