/*
 * Shows point history entries in a RecyclerView. Each row gets the entry's name, its amount with a
 * plus sign when positive, its usage id and a relative time in the user's primary locale, with
 * alternating row shades.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.synera.cards.client.R;
import com.synera.cards.client.view.MyRecyclerView;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.model.PointHistory;
import app.util.ContextUtils;

public final class PointHistoryAdapter extends RecyclerView.Adapter implements MyRecyclerView.ClickAdapter {

    List<PointHistory> items;
    Locale locale;

    public PointHistoryAdapter(Activity context, ArrayList<PointHistory> items) {
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ResourcesCompat.getColor(context.getResources(), R.color.main_tool_text_color, null);
        locale = ContextUtils.getPrimaryLocale(context);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    LayoutInflater inflater;

    public long getItemId(int position) {
        return position;
    }

    @Override
    public void setClickListener(AdapterView.OnItemClickListener listener) {

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        PointHistoryViewHolder holder = (PointHistoryViewHolder) viewHolder;

        DateFormat.getDateTimeInstance();
        holder.name.setText(items.get(position).name);

        // The amount is stored as text and parsed here, so a non-numeric value throws
        // NumberFormatException. Grouping follows the default locale, e.g. 1500 becomes "+1,500"
        // where commas group digits. Zero and negatives get no plus sign, and negatives keep their
        // minus.
        int amount = Integer.valueOf(items.get(position).amount);
        if (amount > 0) {
            holder.amount.setText("+" + NumberFormat.getInstance().format(amount));
            holder.amount.setTextColor(Color.rgb(96, 96, 96));
        } else {
            holder.amount.setTextColor(Color.rgb(96, 96, 96));
            holder.amount.setText(NumberFormat.getInstance().format(amount));
        }

        // Even rows get a faint light tint and odd rows a faint dark one, both at alpha 10 out of
        // 255, so the shades alternate row by row.
        if (position % 2 == 0) {
            holder.view.setBackgroundColor(Color.argb(10, 255, 255, 255));
        } else {
            holder.view.setBackgroundColor(Color.argb(10, 20, 20, 20));
        }
        holder.usageId.setText(items.get(position).usageId);

        // The relative time uses the primary locale read once in the constructor.
        holder.usedAt.setText(ContextUtils.getRelativeTime(items.get(position).usedAt, locale));

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses one layout and one holder type, so the cast in onBindViewHolder holds.
        View v = inflater.inflate(R.layout.item_point_history, parent, false);
        return  new PointHistoryViewHolder(v);
    }

    /**
     * Holds the four text views of item_point_history plus the root view that takes the row shade.
     */
    public final class PointHistoryViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView amount;
        TextView usageId;
        TextView usedAt;
        View view;

        public PointHistoryViewHolder(View v) {
            super(v);
            name = v.findViewById(R.id.point_history_name);
            amount = v.findViewById(R.id.point_history_amount_positive);
            usageId = v.findViewById(R.id.point_usage_id);
            usedAt = v.findViewById(R.id.point_histoyr_at);
            view = v;
        }
    }
}
