/*
 * Shows coupon usage history with one row per CouponActivity.UsageItem, styled by the item's
 * status code. "U" shows the layout's original label, the coupon code and the used time. "A" and
 * "E" show the available or expired label with the range from received to expired, and hide the
 * code. The locale is read from the configuration once, at construction, and is used for the
 * used-time format.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.util.ContextUtils;

import com.synera.cards.client.CouponActivity;
import com.synera.cards.client.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class CouponUsageAdapter extends RecyclerView.Adapter {

    private List<CouponActivity.UsageItem> coupons;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Captured once, so a later locale change does not reach rows bound by this adapter.
     */
    private Locale locale;

    public CouponUsageAdapter(Context context, ArrayList<CouponActivity.UsageItem> coupons) {
        this.coupons = coupons;
        inflater = LayoutInflater.from(context);
        this.context = context;
        locale = context.getResources().getConfiguration().locale;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_usage, parent, false);
        return new UsageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        UsageViewHolder usageHolder = (UsageViewHolder) holder;
        CouponActivity.UsageItem item = coupons.get(position);
        // Only the statuses "U", "A" and "E" set the row's views.
        if (item.status.contentEquals("U")) {
            // Restores the label from the layout, because "A" and "E" rows overwrite it and
            // holders are recycled.
            usageHolder.label.setText(usageHolder.defaultLabel);
            usageHolder.code.setText(item.code);
            // Made visible again because "A" and "E" rows hide it on the same recycled holder.
            usageHolder.code.setVisibility(View.VISIBLE);
            usageHolder.date.setText(ContextUtils.formatDateTime(item.used, locale));
        } else if (item.status.contentEquals("A")) {
            usageHolder.label.setText(R.string.coupon_available);
            usageHolder.date.setText(ContextUtils.formatDateRange(context, item.received, item.expired));
            usageHolder.code.setVisibility(View.GONE);
        } else if (item.status.contentEquals("E")) {
            usageHolder.label.setText(R.string.coupon_expire_label);
            usageHolder.date.setText(ContextUtils.formatDateRange(context, item.received, item.expired));
            usageHolder.code.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return coupons.size();
    }

    public final class UsageViewHolder extends RecyclerView.ViewHolder {
        public TextView date, code, label;
        /**
         * Read from the freshly inflated label before any binding changes its text, so it keeps
         * the layout's text.
         */
        private final CharSequence defaultLabel;

        public UsageViewHolder(View view) {
            super(view);
            code = view.findViewById(R.id.usage_date_code);
            label = view.findViewById(R.id.usage_date_label);
            defaultLabel = label.getText();
            date = view.findViewById(R.id.usage_date);
        }
    }
}
