/*
 * Lists the coupons of one card from a content provider, switching between a valid and an invalid
 * set, and fetches updates in the background. queryCoupons builds the cursor, stores it in
 * couponCursor and hands it to the feed adapter. bindItem then reads that same cursor by position
 * to draw each row's live label and count badge. refreshIfUpdated starts a GetCouponsTask for the
 * current filter. The filter menu, onRefresh and restart reset lastUpdateId to 0 before calling
 * it, and tapping a row opens CouponActivity for that feed id and card.
 */
package app.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;

import com.synera.cards.client.CouponActivity;
import com.synera.cards.client.R;
import com.synera.cards.client.providers.CardProvider;

import app.adapter.CardFeedAdapter;
import app.task.GetCouponsTask;
import app.util.ContextUtils;

import java.util.Calendar;

public class CouponFragment extends FeedFragment implements CardFeedAdapter.OrderListener, View.OnClickListener {

    /**
     * Chooses the provider URI, the isvalid task flag and whether live labels can appear; starts
     * true and may be set from ARG_VALID in onCreate.
     */
    private boolean validOnly = true;
    public FragmentActivity activity2;
    private Cursor couponCursor;
    private TextView filterLabel;
    /**
     * Fixed when the fragment is created; bindItem uses its own fresh value instead.
     */
    long now = System.currentTimeMillis() / 1000;


    @Override
    protected void bindLongClick() {
    }

    private Cursor queryCoupons() {
        // Computed columns compare against the current time in seconds. is_new is status 'A'
        // created within the last 86400 s (one day). is_expiring is status 'A', not yet expired,
        // and expiring within the next 604800 s (seven days). is_used_or_expired is true when
        // status is not 'A' or the expiry has passed.
        String[] projection = {
                "feed_id",
                "detail",
                "received",
                "image_url",
                "expired",
                "status",
                "limited",
                "(strftime('%s','now') - created < 86400 AND status LIKE 'A' ) as is_new",
                "(strftime('%s','now') > expired) as is_expired",
                "(((strftime('%s','now') + 604800)  > expired) AND (status LIKE 'A') AND (strftime('%s','now') <= expired)) as is_expiring",
                "( (status <> 'A') + ((strftime('%s','now') > expired)) ) > 0 as is_used_or_expired",
                "avaiable",
                "live_begin",
                "created",
                "duration",
                "duration_type"
        };

        if (validOnly) {
            // The result is also kept in couponCursor, which bindItem reads by position, so the
            // adapter and bindItem share one cursor.
            couponCursor = activity.getContentResolver()
                    .query(CardProvider.COUPON_FEEDS_VALID_URI, projection, "card_id like ? and status <> 'D' and type like 'coupon'   ", new String[]{cardId}, "received DESC");
        } else {
            // The invalid set differs from the valid one only by URI; the selection, the cardId
            // argument and the newest-received-first order are the same.
            couponCursor = activity.getContentResolver()
                    .query(CardProvider.COUPON_FEEDS_INVALID_URI, projection, "card_id like ? and status <> 'D' and type like 'coupon'   ", new String[]{cardId}, "received DESC");
        }
        return couponCursor;
    }

    @Override
    public void refreshList() {
        // queryCoupons runs before changeCursor so couponCursor matches the adapter's new cursor.
        Cursor currentCursor = queryCoupons();
        feedAdapter.changeCursor(currentCursor);
        super.refreshList();
    }

    @Override
    protected void refreshIfUpdated() {
        super.refreshIfUpdated();
        Log.d("mymy setRef to", lastUpdateId + ";");
        // lastUpdateId of -1 means nothing to fetch, so only the loading state is cleared.
        // Otherwise coupons from 0 up to lastUpdateId are requested, with isvalid 1 for the valid
        // set and 2 for the invalid one.
        if (lastUpdateId != -1) {
            Bundle param = new Bundle();
            param.putString("card_id", cardId);
            param.putLong("from", 0);
            param.putLong("to", lastUpdateId);
            param.putInt("isvalid", validOnly ? 1 : 2);

            startTask(param, new GetCouponsTask(activity, listener));
        } else {
            setLoadingState(false);
        }
    }

    public void restart() {
        // Resetting to 0 makes the next refreshIfUpdated start a task, since only -1 is skipped.
        lastUpdateId = 0;
        refreshIfUpdated();
        feedAdapter.setLoading(false);
    }

    @Override
    public void onRetry() {
        refreshIfUpdated();
    }

    @Override
    public View bindItem(int position, String feedId, View view) {
        TextView counter = view.findViewById(R.id.coupon_count);
        TextView live = view.findViewById(R.id.live_label);
        ImageView expired_icon = view.findViewById(R.id.item_feed_expired);
        ImageView used_icon = view.findViewById(R.id.item_feed_used);
        ImageView image = view.findViewById(R.id.item_feed_image);

        if (couponCursor != null) {
            // This is the cursor queryCoupons stored, so position must match the adapter's rows.
            couponCursor.moveToPosition(position);
            int count = couponCursor.getInt(couponCursor.getColumnIndex("avaiable"));
            int live_begin_epoch = couponCursor.getInt(couponCursor.getColumnIndex("live_begin"));
            long now = System.currentTimeMillis() / 1000;
            long expireDate_epoch;
            String duration_type = couponCursor.getString(couponCursor.getColumnIndex("duration_type"));
            int duration = couponCursor.getInt(couponCursor.getColumnIndex("duration"));
            // For type 'S', duration is added to live_begin in the same epoch-second units; any
            // other type counts whole days.
            if (duration_type.contentEquals("S")) {
                expireDate_epoch = live_begin_epoch + (long) duration;
            } else {
                // Day-based durations end at 23:59 of the last day
                Calendar startDate = Calendar.getInstance();
                // Example: live_begin on day D at 10:00 with duration 3 gives day D+2 at 23:59:00
                // local time; duration 1 ends on day D itself.
                startDate.setTimeInMillis(live_begin_epoch * 1000L);
                startDate.add(Calendar.DATE, duration - 1);
                startDate.set(Calendar.HOUR_OF_DAY, 23);
                startDate.set(Calendar.MINUTE, 59);
                startDate.set(Calendar.SECOND, 00);
                startDate.set(Calendar.MILLISECOND, 0);
                long sd = (startDate.getTime().getTime());
                expireDate_epoch = sd / 1000;
                Log.d("mymy", "yoyo");
            }


            // The live label needs a live_begin that is above 0 and already past, an expiry still
            // ahead, and the valid filter; for example, live_begin 1000, now 2000 and expiry 5000
            // shows it.
            if (live_begin_epoch > 0 && live_begin_epoch < now && now < expireDate_epoch && validOnly) {
                live.setVisibility(View.VISIBLE);
                expired_icon.setVisibility(View.GONE);
                used_icon.setVisibility(View.GONE);
                image.setColorFilter(0);
            } else
                live.setVisibility(View.GONE);
            // In the valid view, any coupon with a live_begin has its expired and used icons
            // hidden and its color filter cleared, whether or not it is live now; this method only
            // hides those icons and never shows them.
            if (live_begin_epoch > 0 && validOnly) {
                expired_icon.setVisibility(View.GONE);
                used_icon.setVisibility(View.GONE);
                image.setColorFilter(0);
            }

            // Badge: a count of 0 or 1 hides it, 2 to 9 shows the digit, and 10 or more shows 9+
            // (for example, 12 gives 9+).
            if (count <= 1) {
                counter.setVisibility(View.GONE);
            } else {
                counter.setVisibility(View.VISIBLE);
                if (count < 10) {
                    counter.setText(String.valueOf(count));
                } else {
                    counter.setText(Html.fromHtml("9+"));
                }
            }

        }
        return view;
    }

    @Override
    public void onClick(View v) {
        PopupMenu menu = new PopupMenu(getActivity(), v);
        menu.getMenuInflater().inflate(R.menu.filter_coupons, menu.getMenu());
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                // Each option acts only when it changes validOnly, so picking the current filter
                // reloads nothing; unknown ids return false and leave the click unhandled.
                switch (id) {

                    case R.id.coupon_all:
                        if (!validOnly) {
                            validOnly = true;
                            filterLabel.setText(getString(R.string.filter_coupon_all));
                            onRefresh();
                        }
                        break;

                    case R.id.coupon_valid:
                        if (validOnly) {
                            validOnly = false;
                            filterLabel.setText(getString(R.string.filter_coupon_valid));
                            onRefresh();
                        }
                        break;
                    default:
                        return false;
                }
                return true;
            }
        });
        menu.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // When arguments exist, a missing ARG_VALID reads as false; without arguments,
            // validOnly stays true.
            validOnly = args.getBoolean("ARG_VALID");
        }


        setTaskName("TASK_COUPON");

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        setListLayout(R.layout.fragment_mcoupon);
        setItemLayout(R.layout.item_coupon);

        // The cursor is queried and swapped in before super.onCreateView; feedAdapter and
        // recyclerView are used only after that call returns.
        requestReload();
        swapCursor(queryCoupons());
        View view = super.onCreateView(inflater, container, savedInstanceState);
        feedAdapter.setCardData(cardCallback.getCardData());
        TextView loading = new TextView(getActivity());
        loading.setText("Loading");
        recyclerView.setEmptyView(loading);

        feedAdapter.setOrderListener(this);

        recyclerView.setAdapter(feedAdapter);
        activity2 = getActivity();
        recyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId) {
                // The adapter item is the feed id string, which is passed with cardId to
                // CouponActivity, followed by a custom slide transition.
                String id = (String) feedAdapter.getItem(position);

                Intent intent = new Intent(activity, CouponActivity.class);
                intent.putExtra("feedid", id);
                intent.putExtra("cardid", cardId);
                startActivity(intent);
                activity2.overridePendingTransition(R.anim.right_to_left_re, R.anim.right_to_left);
            }
        });

        filterLabel = view.findViewById(R.id.tvFilter);
        filterLabel.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(getContext(), R.drawable.ic_filter_results_button), null, null, null);
        view.findViewById(R.id.filter).setOnClickListener(this);
        // The first fetch starts only when getNetworkType reports a value other than -1; otherwise
        // only the provider rows are shown.
        if(ContextUtils.getNetworkType(getActivity())!= -1)
        {refreshIfUpdated();
        }
        return view;
    }

    @Override
    public void onRefresh() {
        Log.d("mymy setRef onrefresh", "coupon");
        // Same reset as restart, so a pull or a filter change refetches from 0.
        lastUpdateId = 0;
        refreshIfUpdated();
        feedAdapter.setLoading(false);
    }

}
