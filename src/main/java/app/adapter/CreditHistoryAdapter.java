/*
 * Shows a credit balance header followed by one row per credit transaction in a RecyclerView.
 * Position 0 is always the header, so each transaction sits one slot further down. The header's
 * buy button opens OnlineCardImageActivity with the card id it was last bound with. updateData
 * swaps in a new list and balance text and redraws everything.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.ContextUtils;

import com.synera.cards.client.OnlineCardImageActivity;
import com.synera.cards.client.R;
import com.synera.cards.client.models.CreditTransaction;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public final class CreditHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private LayoutInflater inflater;
    private ArrayList<CreditTransaction> transactions;
    private String unitText;
    private String pointText;
    private String cardId;
    private Locale locale;

    public CreditHistoryAdapter(Context context, ArrayList<CreditTransaction> transactions, String pointText, String unitText, String cardId) {
        this.transactions = transactions;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.pointText = pointText;
        this.unitText = unitText;
        this.cardId = cardId;
        this.locale = ContextUtils.getPrimaryLocale(context);
    }

    /**
     * Replaces the list and the point text only; the unit text and card id keep their constructor
     * values. notifyDataSetChanged rebinds every row, header included.
     */
    public void updateData(String point, ArrayList<CreditTransaction> transactions) {
        this.transactions = transactions;
        this.pointText = point;
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list still yields the header row, so the balance can show before any history
        // arrives.
        if (transactions == null) { return 1; }
        return transactions.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the header and 1 a history row; onCreateViewHolder must pick layouts by the
        // same numbers.
        if (position == 0) { return 0; }
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (position == 0) {
            HeaderViewHolder vh = (HeaderViewHolder) viewHolder;
            vh.pointView.setText(pointText);
            vh.unitView.setText(unitText);
            vh.cardId = cardId;
        } else {
            // Shift by one for the header: position 3 reads transactions.get(2).
            CreditTransaction transaction = transactions.get(position - 1);
            DateFormat.getDateTimeInstance();
            HistoryViewHolder vh = (HistoryViewHolder) viewHolder;
            vh.titleView.setText(transaction.name);
            vh.transactionIdView.setText(transaction.transaction_id);
            double amount = transaction.amount;
            // Groups thousands and keeps at most two decimals, so 1234.5 prints as 1,234.5 and
            // 1000 as 1,000 with the default locale's symbols. setParseIntegerOnly affects parsing
            // only, not this formatting.
            NumberFormat formatter = new DecimalFormat("#,##0.##");
            formatter.setParseIntegerOnly(true);
            // Only positive amounts get an explicit plus and grey text. Zero and negatives take
            // the red branch, where a negative value already carries its minus from the formatter.
            if (amount > 0) {
                vh.creditView.setText("+" + formatter.format(amount));
                vh.creditView.setTextColor(Color.rgb(96, 96, 96));
            } else {
                vh.creditView.setTextColor(Color.parseColor("#D0011B"));
                vh.creditView.setText(formatter.format(amount));
            }
            // The timestamp is narrowed to int before being turned into relative text in the
            // locale read at construction.
            vh.dateView.setText(ContextUtils.getRelativeTime((int) transaction.at, locale));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == 0) {
            View v  = inflater.inflate(R.layout.item_credit_header, viewGroup, false);
            return new HeaderViewHolder(v);
        } else {
            View v = inflater.inflate(R.layout.item_credit_history, viewGroup, false);
            return new HistoryViewHolder(v);
        }
    }

    public final class HistoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView titleView, creditView, dateView, transactionIdView;

        public HistoryViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(androidx.media.R.id.title);
            creditView = (TextView) itemView.findViewById(R.id.credit);
            dateView = (TextView) itemView.findViewById(R.id.date);
            transactionIdView = (TextView) itemView.findViewById(R.id.transaction_id);
        }

        @Override
        public void onClick(View view) {

        }
    }

    public final class HeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView pointView, unitView;
        /**
         * Set on every bind and read later when the buy button is tapped, so it always reflects
         * the latest bind.
         */
        String cardId;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            pointView = (TextView) itemView.findViewById(R.id.point);
            unitView = (TextView) itemView.findViewById(R.id.unit);
            Button buyButton = (Button) itemView.findViewById(R.id.buy_button);
            buyButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(view.getContext(), OnlineCardImageActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("cardid", cardId);
            intent.putExtras(bundle);
            view.getContext().startActivity(intent);
        }
    }
}
