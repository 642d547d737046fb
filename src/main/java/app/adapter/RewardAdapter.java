/*
 * Lists rewards in a ListView, each row with its points cost, name, remark, availability dates and
 * a redeem button. The constructor builds a second list of only the rewards the given points can
 * cover, and setFiltered chooses which list getCount, getItem and getView read. From today's date
 * and the reward's start and expire times, getView decides whether the redeem button is shown and
 * enabled and which date label appears. If canRedeem is false, the button is hidden on every row.
 * Pressing redeem hands the reward and its current image to the host, which must be a
 * RewardActivity.
 */
package app.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.synera.cards.client.R;
import com.synera.cards.client.RewardActivity;
import com.synera.cards.client.models.Rewards;

import app.config.ApiConfig;
import app.util.ContextUtils;
import app.util.ImageLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public final class RewardAdapter extends BaseAdapter {
    /**
     * When false, getView hides the redeem button on every row after the date logic has run.
     */
    private boolean canRedeem;
    /**
     * Subset chosen once in the constructor from the points given there.
     */
    private ArrayList<Rewards> filteredRewards;
    private boolean filtered = false;

    public interface RewardHost {

    }

    public RewardAdapter(Context context, ArrayList<Rewards> rewards, RewardHost host, boolean canRedeem, int points) {
        this.context = context;
        this.rewards = rewards;
        this.host = host;
        this.imageLoader = ImageLoader.getInstance(context);
        this.canRedeem = canRedeem;
        this.filteredRewards = new ArrayList<>();
        Long currentTime = (new Date().getTime() / 1000);
        long secondsIntoDay = currentTime % 86400L;

        for (Rewards reward : rewards) {
            // use_point is negated before the comparison, so a cost stored as -50 is kept with 60
            // points and dropped with 40.
            if (reward.use_point * -1 <= points) {
                this.filteredRewards.add(reward);
            }
        }
    }

    private Context context;
    private ArrayList<Rewards> rewards;
    private RewardHost host;
    private ImageLoader imageLoader;

    /**
     * Switching lists changes the row count, so the list is refreshed at once.
     */
    public final void setFiltered(boolean isFiltered) {
        this.filtered = isFiltered;
        notifyDataSetChanged();
    }

    final class RewardViewHolder implements View.OnClickListener {
        public ImageView imageView;
        public TextView pointsView;
        public TextView nameView;
        public TextView remarkView;
        public Button redeemButton;
        public TextView expireView;
        public RewardHost host;
        /**
         * Set on every bind, so a click on a recycled row redeems the reward it currently shows.
         */
        public Rewards reward;

        public RewardViewHolder(View view, RewardHost host) {
            this.pointsView = view.findViewById(R.id.point);
            this.nameView = view.findViewById(R.id.name);
            this.remarkView = view.findViewById(R.id.remark);
            this.expireView = view.findViewById(R.id.expire);
            this.redeemButton = view.findViewById(R.id.redeem);
            this.imageView = view.findViewById(androidx.media.R.id.icon);
            this.host = host;
            this.redeemButton.setOnClickListener(this);
        }

        /**
         * The drawable passed may still be the loading animation if the image has not arrived.
         */
        public final void onClick(View view) {
            ((RewardActivity) this.host).confirmRedeem(this.reward, this.imageView.getDrawable());
        }
    }

    @Override
    public final int getCount() {
        if (this.filtered) {
            // A null list counts as empty.
            return this.filteredRewards != null ? this.filteredRewards.size() : 0;
        }
        return this.rewards != null ? this.rewards.size() : 0;
    }

    public final Object getItem(int position) {
        if (this.filtered) {
            return this.filteredRewards != null ? this.filteredRewards.get(position) : null;
        }
        return this.rewards != null ? this.rewards.get(position) : null;
    }

    public final long getItemId(int position) {
        return position;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        RewardViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(this.context).inflate(R.layout.item_reward, parent, false);
            holder = new RewardViewHolder(convertView, this.host);
            convertView.setTag(holder);
        } else {
            holder = (RewardViewHolder) convertView.getTag();
        }

        Rewards reward;
        if (this.filtered) {
            reward = this.filteredRewards.get(position);
        } else {
            reward = this.rewards.get(position);
        }

        // A display_amount that parses to within 0.001 of zero is shown as free. A null or
        // unparsable value leaves the row priced and only logs the exception.
        boolean isFree = false;
        try {
            if (Math.abs(Double.valueOf(reward.display_amount)) < 0.001) {
                isFree = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (isFree) {
            holder.pointsView.setText(R.string.Free_Currency);
        } else {
            // The label is the raw display_amount text followed by the points suffix.
            holder.pointsView.setText(reward.display_amount + this.context.getString(R.string.points));
        }

        holder.nameView.setText(reward.name);
        holder.remarkView.setText(reward.remark);

        if (reward.remark != null && !reward.remark.isEmpty()) {
            holder.remarkView.setVisibility(View.VISIBLE);
        } else {
            holder.remarkView.setVisibility(View.GONE);
        }

        holder.reward = reward;

        // Start of the current day in epoch seconds
        Long currentTime = (new Date().getTime() / 1000);
        // At 1,000,000 seconds, 1,000,000 mod 86,400 is 49,600, so dayTimestamp is 950,400, the
        // start of that UTC day.
        Long dayTimestamp = currentTime - (currentTime % 86400L);

        // A date of zero or less counts as unset; with neither date set, the button is enabled and
        // no date label appears.
        if (reward.start_date > 0 || reward.expire_date > 0) {
            // Only a reward with no start date and today before its expiry skips this block; the
            // else below shows it with an expiry label.
            if (reward.start_date > 0 || dayTimestamp >= reward.expire_date) {
                // Not started and no expiry: the button is disabled and the label shows the start
                // date.
                if (dayTimestamp < reward.start_date && reward.expire_date <= 0) {
                    holder.redeemButton.setEnabled(false);
                    holder.expireView.setVisibility(View.VISIBLE);
                    holder.expireView.setText(this.context.getString(R.string.card_reward_label_available_since) + " " + ContextUtils.formatShortDate((int) reward.start_date, Locale.getDefault()));
                } else if (dayTimestamp >= reward.start_date && reward.expire_date <= 0) {
                    holder.redeemButton.setEnabled(true);
                    holder.redeemButton.setVisibility(View.VISIBLE);
                    holder.expireView.setVisibility(View.VISIBLE);
                    holder.expireView.setText(this.context.getString(R.string.card_reward_label_available_since) + " " + ContextUtils.formatShortDate((int) reward.start_date, Locale.getDefault()));
                } else if (dayTimestamp >= reward.start_date && dayTimestamp < reward.expire_date) {
                    holder.redeemButton.setEnabled(true);
                    holder.redeemButton.setVisibility(View.VISIBLE);
                    holder.expireView.setVisibility(View.VISIBLE);
                    holder.expireView.setText(this.context.getString(R.string.card_reward_label_available) + " " + ContextUtils.formatShortDate((int) reward.start_date, Locale.getDefault()) + " - " + ContextUtils.formatShortDate((int) reward.expire_date, Locale.getDefault()));
                } else if (dayTimestamp < reward.start_date) {
                    holder.redeemButton.setEnabled(false);
                    holder.redeemButton.setVisibility(View.VISIBLE);
                    holder.expireView.setVisibility(View.VISIBLE);
                    holder.expireView.setText(this.context.getString(R.string.card_reward_label_available) + " " + ContextUtils.formatShortDate((int) reward.start_date, Locale.getDefault()) + " - " + ContextUtils.formatShortDate((int) reward.expire_date, Locale.getDefault()));
                } else if (dayTimestamp.longValue() == reward.start_date && dayTimestamp.longValue() == reward.expire_date) {
                    holder.redeemButton.setEnabled(true);
                    holder.redeemButton.setVisibility(View.VISIBLE);
                    holder.expireView.setVisibility(View.VISIBLE);
                    holder.expireView.setText(this.context.getString(R.string.card_reward_label_available) + " " + ContextUtils.formatShortDate((int) reward.start_date, Locale.getDefault()) + " - " + ContextUtils.formatShortDate((int) reward.expire_date, Locale.getDefault()));
                } else {
                    holder.expireView.setText("");
                    holder.redeemButton.setVisibility(View.GONE);
                    holder.expireView.setVisibility(View.GONE);
                }
            } else {
                holder.redeemButton.setEnabled(true);
                holder.redeemButton.setVisibility(View.VISIBLE);
                holder.expireView.setVisibility(View.VISIBLE);
                holder.expireView.setText(this.context.getString(R.string.card_reward_label_expire) + " " + ContextUtils.formatShortDate((int) reward.expire_date, Locale.getDefault()));
            }
        } else {
            holder.redeemButton.setEnabled(true);
            holder.redeemButton.setVisibility(View.VISIBLE);
            holder.expireView.setVisibility(View.GONE);
        }

        if (!this.canRedeem) {
            holder.redeemButton.setVisibility(View.GONE);
        }

        // A new animation drawable is fetched for each row and started, so it plays as the
        // placeholder until the image at base URL plus image_path loads.
        AnimationDrawable waitingAnimDrawable = (AnimationDrawable) ResourcesCompat.getDrawable(this.context.getResources(), R.drawable.ic_reward_waiting, null);
        waitingAnimDrawable.start();
        this.imageLoader.loadWithPlaceholder(ApiConfig.baseUrl + reward.image_path, holder.imageView, waitingAnimDrawable, 0, 0);

        return convertView;
    }
}
