package app.adapter;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.synera.cards.client.R;
import com.synera.cards.client.view.MyRecyclerView;

import java.util.Locale;

import app.config.ApiConfig;
import app.util.CardApi;
import app.util.ContextUtils;

/**
 * Rows of a feed cursor (posts, coupons, card notes, help desk messages) for a MyRecyclerView.
 *
 * The cursors given to it keep one column order: 0 the row id (feed_id / msg_id), 1 the text,
 * 2 the time in seconds, 3 the image path and, where present, 4 the row type (feed type, or the
 * user type in chat mode). Positions are cursor positions, so the fragments can read their own
 * parallel cursors at the same position.
 *
 * Row layouts: in chat mode by user type (setUserTypes + setItemLayouts); otherwise by feed type
 * (setVisibleTypes + setEnabledTypes + setLayoutTypes, parallel arrays), falling back to the first
 * of setItemLayoutIds. A row whose type is listed but not enabled is kept (so positions still
 * match) with no height. While loading, a footer row is shown; tapping it asks the listener to
 * retry.
 */
public class CardFeedAdapter extends RecyclerView.Adapter<CardFeedAdapter.FeedHolder>
        implements MyRecyclerView.ClickAdapter, MyRecyclerView.LongClickAdapter {

    /**
     * The owning fragment's hooks: retry (footer tap) and a per-row bind after the common fields.
     */
    public interface OrderListener {
        void onRetry();

        View bindItem(int position, String type, View view);
    }

    private static final int TYPE_HIDDEN = -1;
    private static final int TYPE_FOOTER = -2;

    private final Activity activity;
    private final LayoutInflater inflater;
    private Cursor cursor;
    private OrderListener listener;
    private View emptyView;
    private boolean loading = false;
    private boolean forceReload = false;
    private boolean chatMode = false;
    private String urlFormat = "%s?token=%s&uuid=%s";
    private String cardId;
    private String[] cardData;
    private Integer[] itemLayoutIds = new Integer[]{R.layout.item_feeds};
    private String[] visibleTypes;
    private Boolean[] enabledTypes;
    private Integer[] layoutTypes;
    private String[] userTypes;
    private Integer[] userLayouts;
    private AdapterView.OnItemClickListener clickListener;
    private AdapterView.OnItemLongClickListener longClickListener;

    public CardFeedAdapter(Activity activity) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                updateEmptyView();
            }
        });
    }

    // ---- cursor ----

    /** Replaces the cursor; the old one is left open (its owner closes it). */
    public void setCursor(Cursor c) {
        this.cursor = c;
        notifyDataSetChanged();
    }

    /** Replaces the cursor and returns the old one, left open. */
    public Cursor swapCursor(Cursor c) {
        Cursor old = this.cursor;
        this.cursor = c;
        notifyDataSetChanged();
        return old;
    }

    /** Replaces the cursor and closes the old one. */
    public void changeCursor(Cursor c) {
        Cursor old = swapCursor(c);
        if (old != null && old != c && !old.isClosed()) {
            old.close();
        }
    }

    public void refreshCursor(Cursor c) {
        changeCursor(c);
    }

    public Cursor getCursor() {
        return cursor;
    }

    // ---- settings ----

    public void setOrderListener(OrderListener l) {
        this.listener = l;
    }

    public void setBinder(OrderListener l) {
        this.listener = l;
    }

    public void setCallback(OrderListener l) {
        this.listener = l;
    }

    public void setEmptyView(View v) {
        this.emptyView = v;
        updateEmptyView();
    }

    public void setLoading(boolean loading) {
        if (this.loading != loading) {
            this.loading = loading;
            notifyDataSetChanged();
        }
    }

    public void setForceReload(boolean forceReload) {
        this.forceReload = forceReload;
    }

    public void setUrlFormat(String format) {
        this.urlFormat = format;
    }

    public void setImageUrlFormat(String format) {
        this.urlFormat = format;
    }

    public void setCardId(String id) {
        this.cardId = id;
    }

    /** [0] the card name, [1] the card icon URL. */
    public void setCardData(String[] data) {
        this.cardData = data;
        notifyDataSetChanged();
    }

    public void setItemLayoutIds(Integer[] ids) {
        this.itemLayoutIds = ids;
    }

    public void setVisibleTypes(String[] types) {
        this.visibleTypes = types;
    }

    public void setEnabledTypes(Boolean[] enabled) {
        this.enabledTypes = enabled;
    }

    public void setLayoutTypes(Integer[] layouts) {
        this.layoutTypes = layouts;
    }

    public void setChatMode() {
        this.chatMode = true;
    }

    public void setUserTypes(String[] types) {
        this.userTypes = types;
    }

    public void setItemLayouts(Integer[] layouts) {
        this.userLayouts = layouts;
    }

    @Override
    public void setClickListener(AdapterView.OnItemClickListener l) {
        this.clickListener = l;
    }

    @Override
    public void setLongClickListener(AdapterView.OnItemLongClickListener l) {
        this.longClickListener = l;
    }

    // ---- rows ----

    private int rowCount() {
        return (cursor == null || cursor.isClosed()) ? 0 : cursor.getCount();
    }

    private String column(int position, int col) {
        if (position < 0 || position >= rowCount()) return null;
        cursor.moveToPosition(position);
        if (col >= cursor.getColumnCount()) return null;
        return cursor.getString(col);
    }

    /** The row id (feed_id / msg_id) at this position. */
    public Object getItem(int position) {
        return column(position, 0);
    }

    /** The row type, or "" when the cursor has no type column. */
    public String getType(int position) {
        String type = column(position, 4);
        return type == null ? "" : type;
    }

    /** The full URL of the row's image, or null when it has none. */
    public String getItemUrl(int position) {
        return buildUrl(column(position, 3));
    }

    private String buildUrl(String path) {
        if (TextUtils.isEmpty(path) || path.length() < 2 || path.contentEquals("null")) return null;
        if (path.startsWith("http") && !urlFormat.startsWith("%s")) {
            return path;
        }
        String base = urlFormat;
        if (!path.startsWith("http") && base.startsWith("%s")) {
            base = ApiConfig.baseUrl + base;
        }
        return String.format(base, path, CardApi.findToken(activity), CardApi.getDeviceUuid(activity));
    }

    private int indexOf(String[] names, String value) {
        if (names == null || value == null) return -1;
        for (int i = 0; i < names.length; i++) {
            if (value.contentEquals(names[i])) return i;
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        return rowCount() + (loading ? 1 : 0);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        if (position >= rowCount()) return TYPE_FOOTER;
        String type = getType(position);
        if (chatMode) {
            int i = indexOf(userTypes, type);
            if (userLayouts != null && userLayouts.length > 0) {
                return userLayouts[i >= 0 && i < userLayouts.length ? i : 0];
            }
            return itemLayoutIds[0];
        }
        int i = indexOf(visibleTypes, type);
        if (i >= 0) {
            if (enabledTypes != null && i < enabledTypes.length && !Boolean.TRUE.equals(enabledTypes[i])) {
                return TYPE_HIDDEN;
            }
            if (layoutTypes != null && i < layoutTypes.length) return layoutTypes[i];
        }
        return itemLayoutIds[0];
    }

    @NonNull
    @Override
    public FeedHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v;
        if (viewType == TYPE_FOOTER) {
            v = inflater.inflate(R.layout.item_feed_loading, parent, false);
        } else if (viewType == TYPE_HIDDEN) {
            v = new View(parent.getContext());
            v.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
            v.setVisibility(View.GONE);
        } else {
            v = inflater.inflate(viewType, parent, false);
        }
        return new FeedHolder(v, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull FeedHolder holder, int position) {
        if (holder.viewType == TYPE_FOOTER || holder.viewType == TYPE_HIDDEN) {
            return;
        }
        View view = holder.itemView;
        Locale locale = activity.getResources().getConfiguration().locale;

        TextView detail = view.findViewById(R.id.item_feed_detail);
        if (detail != null) {
            String text = column(position, 1);
            detail.setText(text == null ? "" : text);
        }
        TextView date = view.findViewById(R.id.item_feed_date);
        if (date != null) {
            String time = column(position, 2);
            int seconds = 0;
            try {
                seconds = time == null ? 0 : (int) Long.parseLong(time);
            } catch (NumberFormatException e) {
                seconds = 0;
            }
            date.setText(seconds > 0 ? ContextUtils.getRelativeTime(seconds, locale) : "");
        }
        ImageView image = view.findViewById(R.id.item_feed_image);
        if (image != null) {
            String url = getItemUrl(position);
            if (url == null) {
                Glide.with(activity).clear(image);
                image.setVisibility(View.GONE);
            } else {
                image.setVisibility(View.VISIBLE);
                RequestBuilder<?> request = Glide.with(activity).load(url);
                if (forceReload) {
                    request = request.skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE);
                }
                request.into(image);
            }
        }
        TextView title = view.findViewById(R.id.item_feed_title);
        if (title != null && cardData != null && cardData.length > 0 && cardData[0] != null) {
            title.setText(cardData[0]);
        }
        ImageView icon = view.findViewById(R.id.item_feed_icon);
        if (icon != null) {
            String iconUrl = null;
            if (cardData != null && cardData.length > 1) {
                iconUrl = cardData[1];
            } else if (cardId != null) {
                iconUrl = ApiConfig.baseUrl + "client/getcardimg/" + cardId.replace("OL", "") + "/icon";
            }
            if (iconUrl != null) {
                Glide.with(activity).load(iconUrl).into(icon);
            }
        }

        bindMarkers(position, view, image);

        if (listener != null) {
            listener.bindItem(position, getType(position), view);
        }
    }

    /** The value of a named column at the row the cursor is on, or null when there is none. */
    private String named(String column) {
        int i = cursor.getColumnIndex(column);
        return i < 0 ? null : cursor.getString(i);
    }

    /**
     * Coupon rows carry state flags (is_new, is_expiring, limited, is_expired, status,
     * is_used_or_expired): each shows its marker view when the layout has one, and a used or
     * expired coupon's image is greyed.
     */
    private void bindMarkers(int position, View view, ImageView image) {
        if (position >= rowCount()) return;
        cursor.moveToPosition(position);
        showIf(view, R.id.item_feed_new, "1".equals(named("is_new")));
        showIf(view, R.id.item_feed_expiring, "1".equals(named("is_expiring")));
        String limited = named("limited");
        showIf(view, R.id.item_feed_limited, limited != null && !limited.contentEquals("0") && !limited.isEmpty());
        showIf(view, R.id.item_feed_expired, "1".equals(named("is_expired")));
        showIf(view, R.id.item_feed_used, "U".equals(named("status")));
        String usedOrExpired = named("is_used_or_expired");
        if (image != null && usedOrExpired != null) {
            if (usedOrExpired.contentEquals("1")) {
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0f);
                image.setColorFilter(new ColorMatrixColorFilter(matrix));
            } else {
                image.setColorFilter(0);
            }
        }
    }

    private static void showIf(View parent, int id, boolean show) {
        View marker = parent.findViewById(id);
        if (marker != null) marker.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void updateEmptyView() {
        if (emptyView != null) {
            emptyView.setVisibility(rowCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    final class FeedHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {
        final int viewType;

        FeedHolder(View itemView, int viewType) {
            super(itemView);
            this.viewType = viewType;
            if (viewType != TYPE_HIDDEN) {
                itemView.setOnClickListener(this);
                itemView.setOnLongClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            if (viewType == TYPE_FOOTER) {
                if (listener != null) listener.onRetry();
            } else if (clickListener != null) {
                clickListener.onItemClick(null, v, position, CardFeedAdapter.this.getItemId(position));
            }
        }

        @Override
        public boolean onLongClick(View v) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION || viewType == TYPE_FOOTER) return false;
            return longClickListener != null
                    && longClickListener.onItemLongClick(null, v, position, CardFeedAdapter.this.getItemId(position));
        }
    }
}
