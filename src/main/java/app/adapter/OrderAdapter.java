/*
 * Shows a paged list of orders. Each row gets an image URL built from the order's image path, the
 * screen scale and the session values, plus its HTML-stripped name and description. It also shows
 * formatted prices with an optional struck-through old price, and an optional try area. Taps go to
 * the OrderActionListener given at construction. Holder constructors set the adapter-wide image
 * scale that binding reads.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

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

public final class OrderAdapter extends PagedListAdapter<Order, OrderAdapter.OrderViewHolder> {

    private LayoutInflater inflater;
    private OrderActionListener listener;
    public Context context;
    /**
     * Whole-number density bucket set by each holder's constructor from the screen density;
     * onBindViewHolder adds it to image paths.
     */
    private int imageScale;


    public OrderAdapter(Context context, OrderActionListener listener) {
        super(Order.DIFF_CALLBACK);
        this.context = context;
        this.listener = listener;
        inflater = LayoutInflater.from(this.context);
    }

    /**
     * The id is the row position, so it follows the index and not the order shown there.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public OrderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new OrderViewHolder(context, inflater.inflate(R.layout.item_orders, parent, false), listener);
    }

    public final class OrderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        OrderActionListener listener;
        ImageView imageView;
        AppCompatTextView name;
        TextView detail;
        TextView price;
        TextView priceNo;
        TextView priceDiscount;
        Button tryButton;
        View tryView;
        String token, uuid;
        String urlFormat = ApiConfig.BASE_URL + "%s?token=%s&uuid=%s";
        Order order;

        public OrderViewHolder(Context context, View view, OrderActionListener listener) {
            super(view);
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            float density = displayMetrics.density;
            // Rounds density up to a whole number, never below 1: density 2.75 gives 3, 1.5 gives
            // 2 and 0.75 gives 1.
            imageScale = 1;
            if (density > 1) {
                imageScale = (int) Math.ceil(density);
            }
            this.listener = listener;
            imageView = (ImageView) view.findViewById(R.id.imageView2);
            name = (AppCompatTextView) view.findViewById(R.id.item_name);
            detail = (TextView) view.findViewById(R.id.item_detail);
            price = (TextView) view.findViewById(R.id.item_price);
            priceNo = (TextView) view.findViewById(R.id.item_price_no);
            priceDiscount = (TextView) view.findViewById(R.id.item_price_discount);
            // Adds strike-through on top of the existing paint flags so the pre-discount price
            // reads as crossed out.
            priceDiscount.setPaintFlags(priceDiscount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            // Session token and id are read once here, so this holder uses them in every later
            // bind.
            CardApi cardApi = new CardApi(context, ApiConfig.BASE_URL);
            token = cardApi.getSessionToken();
            uuid = cardApi.getSessionId();
            tryButton = (Button) view.findViewById(R.id.trybutton);
            tryView = view.findViewById(R.id.tryview);
            tryButton.setOnClickListener(this);
            view.setOnClickListener(this);
            view.findViewById(R.id.parent_click).setOnClickListener(this);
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
    public void onBindViewHolder(@NonNull final OrderViewHolder holder, final int position) {
        Order order = getItem(position);
        if (order != null) {

            // Replaces the last path segment with the scale, e.g. image "shop/item/large.png" at
            // scale 3 becomes "shop/item/3". An image path with no '/' makes substring throw.
            String imageFileName = order.image.substring(0, order.image.lastIndexOf('/'));
            String imageUrl = String.format(holder.urlFormat, imageFileName + "/" + imageScale, holder.token, holder.uuid);
            GlideHelper.with(context)
                    .load(imageUrl)
                    .centerCrop()
                    .into(holder.imageView);
            // Html.fromHtml followed by toString keeps only the text, so markup and entities in
            // the name are not shown.
            android.text.Spanned titleName = android.text.Html.fromHtml(order.product_name);
            holder.name.setText(titleName.toString());
            holder.order = order;


            android.text.Spanned detailDesc = android.text.Html.fromHtml(order.description);
            holder.detail.setText(detailDesc.toString());

            float priceFloat = order.product_price;
            float priceDiscountFloat = order.product_price_beforediscount;
            String currencyCode = order.currency;
            // A negative price clears both price texts; zero and above go through
            // formatCurrencyOrFree.
            if (priceFloat < 0) {
                holder.price.setText("");
                holder.priceNo.setText("");
            } else {
                holder.price.setText(ContextUtils.formatCurrencyOrFree(context, priceFloat, currencyCode));
                holder.priceNo.setText(ContextUtils.formatCurrencyOrFree(context, priceFloat, currencyCode));
            }
            // With a pre-discount price above zero, price shows beside the struck-through old
            // price and priceNo is hidden; otherwise only priceNo shows. INVISIBLE keeps the
            // hidden views' space, so the row layout does not shift.
            if (priceDiscountFloat > 0) {
                holder.priceDiscount.setVisibility(View.VISIBLE);
                holder.price.setVisibility(View.VISIBLE);
                holder.priceNo.setVisibility(View.INVISIBLE);
                holder.priceDiscount.setText(ContextUtils.formatCurrencyOrFree(context, priceDiscountFloat, currencyCode));
            } else {
                holder.priceDiscount.setVisibility(View.INVISIBLE);
                holder.price.setVisibility(View.INVISIBLE);
                holder.priceNo.setVisibility(View.VISIBLE);
            }
            // GONE removes the try area and its space when the order has no try option.
            if (order.hasTry) {
                holder.tryView.setVisibility(View.VISIBLE);
                holder.tryButton.setText("Try");
            } else {
                holder.tryView.setVisibility(View.GONE);
            }

        }
    }
}
