/*
 * Feeds a Spinner two fixed choices, the reward_filter_all and reward_filter_eligible strings,
 * kept as string resource ids. The closed spinner draws the chosen entry with spinner_header, and
 * the open list draws rows with list_navigation_reward. Both reuse a recycled view and keep its
 * text view in the view's tag to skip findViewById.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.synera.cards.client.R;

public final class RewardFilterSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
    /**
     * Positions 0 and 1 map to these resource ids. getCount, getItem and both view methods index
     * into this array, so a position above 1 throws.
     */
    int[] filterLabels = {R.string.reward_filter_all, R.string.reward_filter_eligible};
    private final LayoutInflater inflater;

    public RewardFilterSpinnerAdapter(Context context) {
        this.inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return this.filterLabels.length;
    }

    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        RewardFilterSpinnerAdapter.DropDownHolder holder;
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.list_navigation_reward, parent, false);
            holder = new RewardFilterSpinnerAdapter.DropDownHolder();
            holder.title = ((TextView) convertView.findViewById(R.id.list_navigation_item_title));
            convertView.setTag(holder);
        } else {
            holder = (RewardFilterSpinnerAdapter.DropDownHolder) convertView.getTag();
        }
        holder.title.setText(this.filterLabels[position]);
        return convertView;
    }

    /**
     * Returns the boxed string resource id, not the text.
     */
    public Object getItem(int position) {
        return Integer.valueOf(this.filterLabels[position]);
    }

    public long getItemId(int position) {
        return position;
    }

    public int getItemViewType(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        RewardFilterSpinnerAdapter.SpinnerHeaderHolder holder;
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.spinner_header, parent, false);
            holder = new RewardFilterSpinnerAdapter.SpinnerHeaderHolder();
            holder.subtitle = ((TextView) convertView.findViewById(R.id.subtitle));
            convertView.setTag(holder);
        } else {
            holder = (RewardFilterSpinnerAdapter.SpinnerHeaderHolder) convertView.getTag();
        }
        // setText with an int loads that string resource, so the header shows the label text.
        holder.subtitle.setText(this.filterLabels[position]);
        return convertView;
    }

    final class SpinnerHeaderHolder {
        TextView subtitle;
    }

    final class DropDownHolder {
        TextView title;
    }
}
