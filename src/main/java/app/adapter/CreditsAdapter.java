/*
 * Lists a card's credits, showing each Credit's name, formatted amount and unit. Tapping a row
 * opens CreditsActivity for that credit with the card id and the credit's cdid as extras.
 * setCredits replaces the whole list and redraws every row. Each holder keeps the Credit bound to
 * it so that its click handler knows which credit the row shows.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.util.ContextUtils;

import com.synera.cards.client.CreditsActivity;
import com.synera.cards.client.R;
import com.synera.cards.client.models.Credit;

import java.util.ArrayList;

public final class CreditsAdapter extends RecyclerView.Adapter {

    private ArrayList<Credit> credits;
    private Context context;
    private String cardId;
    private LayoutInflater inflater;

    public CreditsAdapter(Context context, ArrayList<Credit> credits, String cardId) {
        this.credits = credits;
        this.context = context;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.cardId = cardId;
    }

    public void setCredits(ArrayList<Credit> credits) {
        this.credits = credits;
        // Replaces the whole list and redraws all rows, since no per-item changes are reported.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return credits == null ? 0 : credits.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        CreditViewHolder creditHolder = (CreditViewHolder) holder;
        Credit credit = credits.get(position);
        // Stored on the holder so that onClick opens the credit this row currently shows.
        creditHolder.credit = credit;
        creditHolder.name.setText(credit.credit_name);
        // The amount is formatted by ContextUtils.formatDecimal with the adapter's context.
        creditHolder.point.setText(ContextUtils.formatDecimal(context, credit.amount));
        creditHolder.unit.setText(credit.credit_unit);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_credit, parent, false);
        return new CreditViewHolder(view, context, cardId);
    }

    public final class CreditViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView name, unit, point;
        public Credit credit;
        private Context context;
        public String cardId;

        @Override
        public void onClick(View view) {
            double temp = credit.amount;
            int integer = (int)Math.round(temp);
            String formated = String.format("%.2f", temp);
            String point = (Math.abs(integer - temp) < 0.0001) ?  String.valueOf(integer) : formated;
            // The activity receives the card id under "cardid" and the credit's id under "cdid".
            Intent intent = new Intent(context, CreditsActivity.class);
            intent.putExtra("cardid", cardId);
            intent.putExtra("cdid", credit.cdid);
            context.startActivity(intent);
        }

        public CreditViewHolder(View itemView, Context context, String cardId) {
            super(itemView);
            // The whole row is clickable and handled by this holder.
            itemView.setOnClickListener(this);
            name = itemView.findViewById(androidx.media.R.id.title);
            point = itemView.findViewById(R.id.point);
            unit = itemView.findViewById(R.id.unit);
            this.context = context;
            // Stays null until the holder is first bound in onBindViewHolder.
            credit = null;
            this.cardId = cardId;
        }
    }
}
