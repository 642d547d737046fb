/*
 * Lists purchasable credit packages in a RecyclerView, one row per CreditsPrice, with price and
 * credit amount formatted for the context. Each holder keeps the price it was last bound to. A tap
 * on the row or on its price label hands that price to the CreditPriceFragment given at
 * construction, through choosePaymentMethod. updatePrices swaps the list and rebinds all rows.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.CreditPriceFragment;
import app.util.ContextUtils;

import com.synera.cards.client.R;
import com.synera.cards.client.models.CreditsPrice;

import java.util.ArrayList;
import java.util.List;

public final class CreditPriceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private LayoutInflater inflater;
    private List<CreditsPrice> prices;
    private String unitText;

    /**
     * The constructor stores its CreditPriceFragment argument in this type's field, so that
     * fragment has to implement it.
     */
    public interface OnPriceClickListener {
        void choosePaymentMethod(CreditsPrice price);
    }
    private OnPriceClickListener listener;

    public CreditPriceAdapter(Context context, ArrayList<CreditsPrice> prices, String unitText, CreditPriceFragment fragment) {
        this.prices = prices;
        this.context = context;
        this.listener = fragment;
        this.unitText = unitText;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void updatePrices(List<CreditsPrice> prices) {
        this.prices = prices;
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty rather than failing.
        if (prices == null) { return 0; }
        return prices.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        PriceViewHolder vh = (PriceViewHolder) viewHolder;
        CreditsPrice price = prices.get(position);

        // Kept on the holder so a click sends the price this row was last bound to, even after
        // recycling.
        vh.price = price;

        // Visibility is set in both branches because a recycled holder may carry the other state.
        if (price.name == null || price.name.isEmpty()) {
            vh.nameView.setVisibility(View.GONE);
        } else {
            vh.nameView.setVisibility(View.VISIBLE);
        }

        vh.nameView.setText(price.name);

        // Whole, finite prices use the int overload so no decimals show: 5.0 is formatted as 5,
        // while 4.99 takes the float overload.
        if ((price.price.doubleValue() == Math.floor(price.price.doubleValue())) && !Double.isInfinite(price.price.doubleValue())) {
            vh.priceView.setText(ContextUtils.formatCurrency(context, price.price.intValue(), price.currency));
        } else {
            vh.priceView.setText(ContextUtils.formatCurrency(context, price.price.floatValue(), price.currency));
        }
        // Both states are written each bind, since holders are reused across rows.
        if (price.canbuy) {
            vh.itemView.setClickable(true);
            vh.priceView.setEnabled(true);
        } else {
            vh.itemView.setClickable(false);
            vh.priceView.setEnabled(false);
        }
        // Credits within 0.01 of a whole number show as that integer: 99.996 rounds to 100 and
        // shows "+100", while 99.5 goes through formatDecimal.
        int roundedCredits = (int) Math.round(price.credit_value.doubleValue());
        if (Math.abs(price.credit_value.doubleValue() - roundedCredits) < 0.01) {
            vh.creditView.setText("+" + ContextUtils.formatNumber(context, roundedCredits) + " " + unitText);
        } else {
            vh.creditView.setText("+" + ContextUtils.formatDecimal(context, price.credit_value) + " " + unitText);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = inflater.inflate(R.layout.item_credit_price, viewGroup, false);
        PriceViewHolder vh = new PriceViewHolder(v);
        // Without a listener, taps on this holder do nothing.
        if (listener != null) {
            vh.listener = listener;
        }
        return vh;
    }

    public final class PriceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView nameView, creditView, priceView;
        public OnPriceClickListener listener;
        public CreditsPrice price;
        View itemView;

        public PriceViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.name);
            creditView = (TextView) itemView.findViewById(R.id.Credit);
            priceView = (TextView) itemView.findViewById(R.id.Price);
            this.itemView = itemView;
            priceView.setOnClickListener(this);
            this.itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                ((CreditPriceFragment) listener).choosePaymentMethod(price);
            }
        }
    }
}
