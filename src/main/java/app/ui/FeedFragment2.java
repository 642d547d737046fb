/*
 * Shows the feed of one card in a RecyclerView and routes taps on its rows to other screens.
 * queryFeeds reads rows from CardProvider. For ids starting with "OL" it also keeps a wider detail
 * cursor, which FeedBinder and its like, comment and share listeners all read by adapter position.
 * For other ids those helpers get a null cursor. FeedBinder fills each row according to its type
 * string, and the item click listener picks a target screen from that same type. Refreshes start a
 * GetFeedsByCardTask when ContextUtils reports a network type other than -1. A like updates the
 * local row first, then starts a LikeTask and re-queries.
 */
package app.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.CardFeedAdapter;
import app.config.ApiConfig;
import app.task.GetFeedsByCardTask;
import app.task.LikeTask;
import app.util.CardApi;
import app.util.ContextUtils;

import com.synera.cards.client.CardHomeActivity;
import com.synera.cards.client.CheckoutActivity;
import com.synera.cards.client.ImageFullViewActivity;
import com.synera.cards.client.MApplication;
import com.synera.cards.client.R;
import com.synera.cards.client.TestCommentActivity;
import com.synera.cards.client.WebActivity;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.view.GridSpacingItemDecoration;
import com.synera.cards.client.view.LoadmoreTextView;
import com.synera.cards.client.view.ResizableImageView;

/**
 * Registered as the RecyclerView's item touch listener in setupRecycler, but it only logs touches
 * and never consumes them.
 */
public class FeedFragment2 extends FeedFragment implements RecyclerView.OnItemTouchListener {
    public static final int DEFAULT_MODE = 0;

    protected FeedBinder feedBinder;

    /**
     * Inflated in onCreateView. setupRecycler attaches the adapter only while this is non-null, so
     * it must be inflated before setupRecycler runs.
     */
    View coverView;
    /**
     * Holds the wider cursor from the most recent queryFeeds for an "OL" card. The coupon click
     * reads source_id from it by adapter position. When a new one replaces it, the old one is
     * closed.
     */
    Cursor detailCursor;
    /**
     * Set from the Remote Config flag in onCreateView. It is sent as the analytics user id and as
     * the "location" parameter of every analytics event logged here.
     */
    private boolean remoteEnabled = false;
    // Grayscale matrix used to dim expired cards and coupons
    float[] grayMatrix = {
            0.3f, 0.3f, 0.33f, 0, 0,
            0.3f, 0.3f, 0.33f, 0, 0,
            0.3f, 0.3f, 0.33f, 0, 0,
            0, 0, 0, 1, 0};
    /**
     * Built once and shared by the cover image of an expired card and by the images of used or
     * expired coupons.
     */
    private ColorMatrixColorFilter grayFilter = new ColorMatrixColorFilter(grayMatrix);

    /**
     * The card id is stored under "card_id" in the arguments bundle. The rest of this class reads
     * it through the cardId field.
     */
    public static FeedFragment2 newInstance(String cardId) {
        FeedFragment2 fragment = new FeedFragment2();
        Bundle args = new Bundle();
        args.putString("card_id", cardId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTaskName("TASK_FEED");
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getBoolean reads the active Remote Config value and yields false when the "location" key
        // has no value.
        if(com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().getBoolean("location")){
            remoteEnabled = true;
            Log.d("myremote","true");
        }else {
            remoteEnabled = false;
            Log.d("myremote","false");
        }

        // The analytics user id becomes the string "true" or "false", not an account id.
        MApplication.analytics.setUserId(String.valueOf(remoteEnabled));
        // queryFeeds runs before the superclass builds the view. Besides returning the list
        // cursor, it creates feedBinder on the first call, and feedBinder is handed to the adapter
        // further down.
        Cursor cursor = queryFeeds();
        swapCursor(cursor);
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // feedAdapter is dereferenced right after super.onCreateView returns, so it must exist by
        // then.
        feedAdapter.setCardId(cardId);

        coverView = inflater.inflate(R.layout.cover_image, null);
        boolean expiredCard = false;
        // Seconds since the epoch, so expire_date is compared as Unix seconds.
        long now = System.currentTimeMillis() / 1000;
        long expired = 0;
        // Only "OL" cards are looked up in the cards table. For any other id, expired stays 0.
        if (cardId.startsWith("OL")) {
            Cursor cursor2 = getActivity().getContentResolver().query(CardProvider.CARDS_URI,
                    new String[]{"expire_date"}, "card_id LIKE ?", new String[]{cardId}, "card_id asc limit 1");
            // Only the first matching row is read. With no row, expired stays 0, and 0 never
            // counts as expired.
            if (cursor2.moveToNext()) {
                expired = cursor2.getLong(0);

            }
        }
        // Example: expire_date 1000 with now 2000 marks the card expired and grays its cover. An
        // expire_date of 0 or 3000 leaves the cover in color.
        expiredCard = cardId.startsWith("OL") && (expired > 0 && (expired < now));


        if (expiredCard) {
            ((ResizableImageView) coverView.findViewById(R.id.card_cover)).setColorFilter(grayFilter);

        }

        // The type, enabled and layout arrays are parallel and indexed by the same slot. For
        // example, "coupon" pairs with false and item_coupons, "post" with true and item_message,
        // and "comment" with false and item_feeds_comment. Adding a type means adding an entry at
        // the same index in all three arrays.
        feedAdapter.setVisibleTypes(new String[]{
                "coupon", "post",
                "message", "comment", "credits", "point",
                "shop", "shop_buy"});
        feedAdapter.setEnabledTypes(new Boolean[]{false, true, true, false, false, false, false, false});
        feedAdapter.setLayoutTypes(new Integer[]{R.layout.item_coupons, R.layout.item_message,
                R.layout.item_feeds, R.layout.item_feeds_comment, R.layout.item_feeds, R.layout.item_feeds,
                R.layout.item_feeds, R.layout.item_feeds});

        feedAdapter.setBinder(feedBinder);

        // Runs after the adapter has its types, layouts and binder, because setupRecycler attaches
        // that adapter to the list.
        setupRecycler();
        Context ctx = getContext();
        GridSpacingItemDecoration itemDecorationTop = new GridSpacingItemDecoration(
                ctx, 1, 10);
        recyclerView.addItemDecoration(itemDecorationTop);
        // Chooses the target screen from the row's type string. Every branch except the last reads
        // the row at the clicked position from the binder's detail cursor, so that cursor's rows
        // must line up with adapter positions.
        recyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String type = feedAdapter.getType(position);
                String detail_id;
                // Coupons open WebActivity with view 2. The detail id defaults to the adapter item
                // and is replaced by the row's source_id when detailCursor has rows.
                if (type.contentEquals("coupon")) {

                    detail_id = (String) feedAdapter.getItem(position);
                    if (detailCursor != null && detailCursor.getCount() > 0) {
                        detailCursor.moveToPosition(position);
                        detail_id = detailCursor.getString(detailCursor.getColumnIndex("source_id"));

                    }
                    Intent intent = new Intent(getContext(), WebActivity.class);
                    intent.putExtra("extra.view", 2);
                    intent.putExtra("extra.detail_id", detail_id);
                    intent.putExtra("extra.id", cardId);

                    // If a WebActivity instance already exists, it is told to load the card
                    // directly. The activity is then started as well.
                    if (WebActivity.instance != null) {
                        WebActivity.instance.loadCard(2, cardId, detail_id);
                    }
                    startActivity(intent);

                } else if (type.contentEquals("point")) {
                    Cursor cursor = feedBinder.getCursor();
                    if (cursor != null) {

                        cursor.moveToPosition(position);

                        Intent intent = new Intent(getContext(), WebActivity.class);
                        String cid = cursor.getString(cursor.getColumnIndex("card_id"));
                        cid = cid.replace("OL", "");
                        intent.putExtra("extra.view", 4);
                        intent.putExtra("extra.id", cid);

                        if (WebActivity.instance != null) {
                            WebActivity.instance.loadCard(4, cid, null);
                        }
                        startActivity(intent);
                    }

                } else if (type.contentEquals("shop_buy")) {
                    Cursor cursor = feedBinder.getCursor();
                    if (cursor != null) {

                        cursor.moveToPosition(position);

                        String source_id = cursor.getString(cursor.getColumnIndex("source_id"));
                        String cid = cursor.getString(cursor.getColumnIndex("card_id"));
                        cid = cardId.replace("OL", "");
                        Intent intent = new Intent(getContext(), WebActivity.class);
                        intent.putExtra("extra.view", 3);
                        intent.putExtra("extra.detail_id", source_id);
                        intent.putExtra("extra.id", cid);

                        if (WebActivity.instance != null) {
                            WebActivity.instance.loadCard(3, cid, source_id);
                        }
                        startActivityForResult(intent, 102);
                    }

                } else if (type.contentEquals("credits")) {
                    Cursor cursor = feedBinder.getCursor();
                    if (cursor != null) {

                        cursor.moveToPosition(position);

                        Intent intent = new Intent(getContext(), WebActivity.class);
                        String source_id = cursor.getString(cursor.getColumnIndex("source_id"));
                        String cid = cursor.getString(cursor.getColumnIndex("card_id"));

                        intent.putExtra("extra.view", 6);

                        intent.putExtra("extra.detail_id", source_id);
                        intent.putExtra("extra.id", cid);
                        if (WebActivity.instance != null) {
                            WebActivity.instance.loadCard(6, cardId, source_id);
                        }
                        startActivity(intent);
                    }
                } else {
                    // Posts open the comment screen with the feed id, the row's card id and the
                    // card name from cardCallback.
                    if (type.contentEquals("post")) {
                        Cursor cursor = feedBinder.getCursor();
                        if (cursor != null) {
                            cursor.moveToPosition(position);
                            String pid = cursor.getString(cursor.getColumnIndex("feed_id"));
                            String cid = cursor.getString(cursor.getColumnIndex("card_id"));
                            Intent intent = new Intent(activity, TestCommentActivity.class);
                            Bundle args = new Bundle();
                            args.putString("pid", pid);
                            args.putString("cardname", cardCallback.getCardName());
                            args.putString("cardid", cid);
                            intent.putExtras(args);
                            startActivity(intent);
                        }

                    } else {
                        // For any other type, the adapter item is treated as a feed id, and the
                        // newest link stored for it is looked up. Links starting with "http" open
                        // in an external viewer. Any other non-empty link is appended to DIR_URL
                        // and opened full screen. A null or empty link does nothing.
                        String detail = (String) feedAdapter.getItem(position);
                        Cursor cursorDetail = activity.getContentResolver().query(CardProvider.FEED_LIKES_URI, new String[]{"link"}, "feed_id like ?", new String[]{detail}, "created desc");
                        if (cursorDetail != null && cursorDetail.getCount() > 0) {
                            cursorDetail.moveToFirst();
                            String link = cursorDetail.getString(0);
                            if (link != null && !link.isEmpty()) {
                                if (link.startsWith("http")) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                                } else {
                                    String removedURL = ApiConfig.DIR_URL + link;
                                    if (removedURL != null) {
                                        Intent intent = new Intent(activity, ImageFullViewActivity.class);
                                        Bundle args = new Bundle();
                                        args.putString("cardurl", removedURL);
                                        intent.putExtras(args);

                                        startActivity(intent);

                                    }
                                }
                            }
                        }
                        if (cursorDetail != null) cursorDetail.close();
                    }

                }


            }
        });

        // Refreshes right away when the host is a CardHomeActivity on tab 1. Other hosts raise
        // ClassCastException, which is ignored so the view is still returned.
        try {
            if (((CardHomeActivity) activity).getTabId() == 1) onRefresh();
        } catch (ClassCastException e) {
        }


        return v;
    }

    @Override
    public final void refreshList() {
        Cursor cursor = queryFeeds();
        if (cursor != null && feedAdapter != null) {
            feedAdapter.setCursor(cursor);
            swapCursor(cursor);
            ContextUtils.sendAction(activity, "com.synera.cards.client.DATA_UPDATED");
            super.refreshList();
        }
    }

    /**
     * Re-queries, which also swaps the binder's and listeners' cursor, and hands only the list
     * cursor to the adapter.
     */
    public final void refreshAdapter() {
        if (feedAdapter != null) {
            feedAdapter.refreshCursor(queryFeeds());
        }
    }

    @Override
    public void onRefresh() {
        // Resetting to 0 forces refreshIfUpdated into its fetch branch, since only -1 skips the
        // fetch.
        lastUpdateId = 0;
        refreshIfUpdated();
    }

    @Override
    protected void refreshIfUpdated() {
        Log.d("mymy update task", lastUpdateId + ";");
        // Nothing happens, not even a loading state change, when ContextUtils reports network type
        // -1.
        if (ContextUtils.getNetworkType(getActivity()) == -1)
            return;

        // lastUpdateId of -1 means no fetch. Any other value starts a feed task covering ids from
        // 0 up to lastUpdateId.
        if (lastUpdateId != -1l) {
            setLoadingState(true);
            // lastUpdateId is read only after this call, so whatever value the superclass leaves
            // in it is what goes into "to".
            super.refreshIfUpdated();
            Log.d("mymy update task", String.valueOf(lastUpdateId));
            Bundle args = new Bundle();
            args.putString("card_id", cardId);
            args.putLong("from", 0);
            args.putLong("to", lastUpdateId);
            args.putInt("apps", 0);
            Log.d("mymy checktask", "update feed task0");
            // The task reports back through the shared listener inherited from the superclass.
            startTask(args, new GetFeedsByCardTask(activity, listener));

        } else {
            // With nothing to fetch, the loading indicator is turned off. In shop debug mode only,
            // an expedited manual sync is requested for the first account of the app's account
            // type, and only if such an account exists.
            setLoadingState(false);

            if (ContextUtils.isShopDebug(getContext())) {
                Account[] accounts = AccountManager.get(activity)
                        .getAccountsByType(activity.getResources().getString(R.string.account_type));
                if (accounts.length > 0) {
                    Bundle settingsBundle = new Bundle();
                    settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                    settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);

                    ContentResolver.requestSync(accounts[0], activity.getResources().getString(R.string.account_authority), settingsBundle);
                }
            }
        }
    }

    @Override
    protected final void bindLongClick() {
    }

    /**
     * Hook called at the end of binding each post row. It does nothing here.
     */
    protected void onBindView(View view, Cursor cursor) {
    }


    /**
     * Returns the cursor the adapter lists. For "OL" cards, it also replaces the detail cursor
     * held by detailCursor, the binder and the listeners. Rows with status 'D' are left out. The
     * card id is used as a LIKE pattern, so any % or _ in it act as wildcards.
     */
    public Cursor queryFeeds() {
        Cursor cursor;
        if (cardId.startsWith("OL")) {
            String card_id = cardId;
            ContentResolver cr = activity.getContentResolver();


            // Both queries use the same table, filter and "pin asc" order, so row N of the list
            // cursor and row N of the detail cursor describe the same feed item.
            cursor = cr.query(CardProvider.FEED_LIKES_URI,
                    new String[]{"feed_id", "detail", "created", "image_url", "type"},
                    "card_id like ? and status <> 'D'", new String[]{card_id}, "pin asc");
            Cursor newDetail;
            newDetail = activity.getContentResolver().query(CardProvider.FEED_LIKES_URI,
                    new String[]{"detail", "image_url", "feed_id", "liked", "commented", "like_count", "comment_count", "link", "mliked", "status", "expired", "card_id", "source_id"},
                    "card_id like ? and status <> 'D'", new String[]{card_id}, "pin asc");
            Cursor oldDetail = detailCursor;
            detailCursor = newDetail;
            // The binder is created only on the first call. Later calls just swap its cursor, so
            // the binder's loadTime stays fixed from that first creation.
            if (feedBinder != null)
                feedBinder.swapCursor(newDetail);
            else
                feedBinder = new FeedBinder(newDetail);
            // The old cursor is closed only after the binder has switched away from it, and never
            // when the provider returned the same object.
            if (oldDetail != null && oldDetail != newDetail)
                oldDetail.close();

        } else {
            // Cards without the "OL" prefix list the feeds table newest first. The binder gets a
            // null cursor, so post and coupon rows are not filled from data, and like and comment
            // taps do nothing.
            cursor = activity.getContentResolver().query(CardProvider.FEEDS_URI,
                    new String[]{"feed_id", "detail", "created", "image_url", "type"},
                    "card_id like ? and status <> 'D'", new String[]{cardId}, "created desc");

            if (feedBinder != null)
                feedBinder.swapCursor(null);

            else
                feedBinder = new FeedBinder(null);
        }
        return cursor;
    }

    protected void setupRecycler() {
        // Without the cover view, the list gets neither this touch listener nor its adapter.
        if (coverView != null) {
            recyclerView.addOnItemTouchListener(this);
            recyclerView.setAdapter(feedAdapter);
        }
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
        // Only logs raw screen coordinates, and logs again on ACTION_UP.
        Log.d("mymy touch0", motionEvent.getRawX() + ";" + motionEvent.getRawY());
        if (motionEvent.getAction() == MotionEvent.ACTION_UP)
            Log.d("mymy touch", motionEvent.getRawX() + ";" + motionEvent.getRawY());
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
        // Returning false leaves every touch to the list's children.
        return false;
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean b) {

    }


    @Override
    public void onResume() {
        // Re-queries before the superclass resumes, so rows changed on another screen show up. The
        // superclass's cursor is not swapped here.
        Cursor cursor = queryFeeds();
        if (cursor != null && feedAdapter != null) {
            feedAdapter.setCursor(cursor);
        }
        super.onResume();
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // Each time the fragment becomes visible with a network type other than -1, it checks for
        // updates. refreshIfUpdated repeats the network check itself.
        if (menuVisible && ContextUtils.getNetworkType(getActivity()) != -1)
            refreshIfUpdated();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result code of 2 from the shop purchase screen (request 102) moves on to checkout for
        // this card under request code 3478. The superclass always sees the result too.
        if (requestCode == 102 && resultCode == 2) {
            Intent checkIntent = new Intent(getContext(), CheckoutActivity.class);
            checkIntent.putExtra("cardid", cardId);
            checkIntent.putExtra("cardname", cardCallback.getCardName());
            startActivityForResult(checkIntent, 3478);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Fills each row by type from the detail cursor and owns the like, comment and share
     * listeners, which always hold the same cursor as the binder.
     */
    final class FeedBinder implements CardFeedAdapter.OrderListener {
        /**
         * Coupon expiry is measured against this time in seconds, taken when the binder is
         * created, not against the time of each bind.
         */
        private final long loadTime = System.currentTimeMillis() / 1000;
        private LikeClickListener likeListener;
        private CommentClickListener commentListener;
        private ShareClickListener shareListener;
        private Cursor cursor;

        public FeedBinder(Cursor c) {
            ColorStateList mStateList = new ColorStateList(
                    new int[][]{
                            new int[]{android.R.attr.state_selected}, // selected
                            new int[]{-android.R.attr.state_selected} // not selected
                    },
                    new int[]{
                            ResourcesCompat.getColor(getResources(), R.color.main_color, null),
                            Color.parseColor("#929292")
                    }
            );
            // All three listeners start with the same cursor as the binder, and swapCursor keeps
            // them in step.
            cursor = c;
            likeListener = new LikeClickListener(c);
            commentListener = new CommentClickListener(c);
            shareListener = new ShareClickListener(c, activity);
        }

        public final Cursor getCursor() {
            return cursor;
        }

        /**
         * Must pass the new cursor to every listener, or taps would read positions from a cursor
         * that may be closed.
         */
        public final void swapCursor(Cursor c) {
            cursor = c;
            likeListener.swapCursor(c);
            commentListener.swapCursor(c);
            shareListener.swapCursor(c);
        }

        @Override
        public void onRetry() {
            refreshIfUpdated();
        }

        @Override
        public View bindItem(final int pos, String type, final View view) {
            Log.d("mymy drawCallback:", pos + ";" + type);
            // For any type with a non-empty cursor, the row's card name is looked up in the cards
            // table and shown as the title, or an empty title when no card row matches. Every
            // layout bound this way therefore needs an item_feed_title view.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToPosition(pos);
                String card_id = cursor.getString(cursor.getColumnIndex("card_id"));
                Cursor nameCursor = getContext().getContentResolver().query(CardProvider.CARDS_URI,
                        new String[]{"name"}, "card_id like ?", new String[]{card_id}, null);
                String name = "";
                if (nameCursor != null && nameCursor.getCount() > 0) {
                    nameCursor.moveToFirst();
                    name = nameCursor.getString(0);
                }
                if (nameCursor != null) nameCursor.close();
                TextView t = (TextView) view.findViewById(R.id.item_feed_title);
                t.setText(name);
            }

            if (type.contentEquals("post")) {
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToPosition(pos);
                    boolean isLiked;
                    Button likeButton;
                    Button commentButton;
                    ImageButton shareButton;
                    ImageView imageView = null;
                    TextView likeCount;
                    TextView commentCount;
                    LoadmoreTextView detailView;

                    // The holder is cached on the view under the like button's id as a tag key.
                    // The findViewById lookups then happen once per view, and recycled views reuse
                    // them.
                    FeedViewHolder tag = (FeedViewHolder) view.getTag(R.id.feed_like_button);
                    Bundle params = new Bundle();
                    params.putString("location", String.valueOf(remoteEnabled));
                    MApplication.analytics.logEvent("all_show", params);

                    if (tag != null) {
                        likeButton = tag.likeButton;
                        commentButton = tag.commentButton;
                        shareButton = tag.shareButton;
                        imageView = tag.imageView;
                        commentCount = tag.commentCount;
                        likeCount = tag.likeCount;
                        detailView = tag.detailView;
                        // A reused view re-attaches the layout listener of its detail text.
                        detailView.addLayoutListener();
                    } else {
                        likeButton = view.findViewById(R.id.feed_like_button);
                        commentButton = view.findViewById(R.id.feed_comment_button);
                        shareButton = view.findViewById(R.id.feed_share_button);
                        shareButton.setImageDrawable(ContextUtils.getTintedDrawable(getResources(), R.drawable.ic_share_gbutton));
                        imageView = view.findViewById(R.id.item_feed_image);
                        likeCount = view.findViewById(R.id.feed_like_button);
                        commentCount = view.findViewById(R.id.feed_comment_button);
                        detailView = view.findViewById(R.id.item_feed_detail);
                        FeedViewHolder holder = new FeedViewHolder();
                        holder.detailView = detailView;
                        holder.commentButton = commentButton;
                        holder.likeButton = likeButton;
                        holder.shareButton = shareButton;
                        holder.imageView = imageView;
                        holder.commentCount = commentCount;
                        holder.likeCount = likeCount;
                        view.setTag(R.id.feed_like_button, holder);
                    }

                    int liked = cursor.getInt(cursor.getColumnIndex("liked"));
                    isLiked = cursor.getInt(cursor.getColumnIndex("liked")) == 1;
                    int mLiked = cursor.getInt(cursor.getColumnIndex("mliked"));

                    Log.d("mymy liked0", pos + ":" + liked + ";" + mLiked + ";" + isLiked);

                    // mliked overrides the server's liked value. 0 keeps the server value, 2 means
                    // liked, and any other value means not liked. Examples: liked 1 with mliked 0
                    // is liked, liked 1 with mliked 1 is not liked, and liked 0 with mliked 2 is
                    // liked.
                    isLiked = ((mLiked == 0 && isLiked) || mLiked == 2);
                    if (isLiked)

                    {
                        likeButton.setCompoundDrawablesWithIntrinsicBounds(ContextUtils.getTintedDrawable(getResources(), R.drawable.ic_like_cbutton), null, null, null);
                        likeButton.setSelected(true);
                    } else {
                        likeButton.setCompoundDrawablesWithIntrinsicBounds(ContextUtils.getTintedDrawable(getResources(), R.drawable.ic_like_gbutton), null, null, null);
                        likeButton.setSelected(false);
                    }


                    String img = cursor.getString(cursor.getColumnIndex("image_url"));
                    String link = cursor.getString(cursor.getColumnIndex("link"));
                    Log.d("mymy Imageurl", String.valueOf(img));
                    // The image only gets a click target, and only when its URL is longer than one
                    // character. This method does not load the image.
                    if (imageView != null && img != null && img.length() > 1) {
                        Log.d("mymy Imageurl ok", img);

                        imageView.setOnClickListener(new LinkClickListener(link, getActivity()));
                    }
                    String cardId = cursor.getString(cursor.getColumnIndex("card_id"));

                    // Whether the comment button shows depends on the card's has_commentpost flag
                    // being 1, not on the post itself.
                    Cursor cursorComment = getActivity().getContentResolver().query(CardProvider.CARDS_URI, new String[]{"has_commentpost"}, "card_id LIKE ?",
                            new String[]{cardId}, "card_id asc limit 1");
                    boolean commentable = false;
                    if (cursorComment != null && cursorComment.getCount() > 0) {

                        cursorComment.moveToFirst();
                        commentable = cursorComment.getInt(0) == 1;
                    }
                    if (cursorComment != null) cursorComment.close();
                    Log.d("mymy name", cardId + ";" + commentable);
                    if (commentable) {
                        commentButton.setVisibility(View.VISIBLE);
                        boolean commented = cursor.getInt(cursor.getColumnIndex("commented")) == 1;
                        if (commented) {
                            commentButton.setCompoundDrawablesWithIntrinsicBounds(ContextUtils.getTintedDrawable(getResources(), R.drawable.ic_comment_cbutton), null, null, null);
                            commentButton.setSelected(true);
                        } else {
                            commentButton.setCompoundDrawablesWithIntrinsicBounds(ContextUtils.getTintedDrawable(getResources(), R.drawable.ic_comment_gbutton), null, null, null);
                            commentButton.setSelected(false);
                        }

                        // The position stored as the tag is what CommentClickListener uses to find
                        // the row.
                        commentButton.setTag(pos);
                        commentButton.setOnClickListener(commentListener);
                        int cc = cursor.getInt(cursor.getColumnIndex("comment_count"));
                        setCommentCount(FeedFragment2.this, commentCount, cc);
                    } else {
                        commentButton.setVisibility(View.GONE);
                        setCommentCount(FeedFragment2.this, commentCount, 0);
                    }

                    int like_c = cursor.getInt(cursor.getColumnIndex("like_count"));
                    setLikeCount(FeedFragment2.this, likeCount, like_c);
                    // LikeClickListener reads the position and the count view back from this tag
                    // so it can update the count in place.
                    LikeTag likeTag = new LikeTag();
                    likeTag.likeCount = likeCount;
                    likeTag.position = pos;
                    likeButton.setTag(likeTag);
                    likeButton.setOnClickListener(likeListener);

                    // The share listener finds its row through the integer position tag set here.
                    shareButton.setOnClickListener(shareListener);
                    shareButton.setTag(pos);
                    onBindView(view, cursor);
                }
            } else if (type.contentEquals("point")) {
                ImageView imageView = (ImageView) view.findViewById(R.id.item_feed_icon);
                imageView.setImageDrawable(ContextUtils.getTintedDrawable(getResources(), R.drawable.ic_point_hilight));
            } else if (type.contentEquals("credits")) {
                ImageView imageView = (ImageView) view.findViewById(R.id.item_feed_icon);
                imageView.setImageDrawable(ContextUtils.getTintedDrawable(getResources(), R.drawable.ic_credit_hilight));
            } else if (type.contentEquals("coupon")) {
                ImageView imageView = (ImageView) view.findViewById(R.id.item_feed_icon);
                ImageView postImage = (ImageView) view.findViewById(R.id.item_feed_image);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToPosition(pos);
                    String status = cursor.getString(cursor.getColumnIndex("status"));
                    imageView.setImageDrawable(ContextUtils.getTintedDrawable(getResources(), R.drawable.ic_coupon_hilight));
                    // Coupons with status "U" are always grayed. Otherwise a coupon is grayed when
                    // its expiry is set and lies before loadTime. Example: expired 500 with
                    // loadTime 900 grays it, and expired 0 never does.
                    if (status.contentEquals("U")) {
                        postImage.setColorFilter(grayFilter);

                    } else {
                        long expired = cursor.getLong(cursor.getColumnIndex("expired"));
                        boolean isExpired = (expired > 0 && (expired < loadTime));
                        if (!isExpired)
                            postImage.setColorFilter(0);
                        else
                            postImage.setColorFilter(grayFilter);
                    }
                }
            } else if (type.contentEquals("shop") || type.contentEquals("shop_buy")) {
                ImageView imageView = (ImageView) view.findViewById(R.id.item_feed_icon);

                // Shop rows show the order icon tinted with the accent color.
                Drawable dr = ResourcesCompat.getDrawable(imageView.getResources(), R.drawable.ic_order_color, null);
                DrawableCompat.setTint(dr, imageView.getResources().getColor(R.color.accent));
                DrawableCompat.setTint(dr, imageView.getResources().getColor(R.color.accent));

                imageView.setImageDrawable(dr);
            } else {

                // Other types clear any gray filter left on a recycled image, when the layout has
                // one.
                ImageView postImage = (ImageView) view.findViewById(R.id.item_feed_image);
                if (postImage != null) {
                    postImage.setColorFilter(0);
                }
            }


            Log.d("mymy type", pos + ";" + type);
            return view;
        }


        /**
         * Decides at construction whether a tap opens a web link or a full-screen image.
         */
        final class LinkClickListener implements View.OnClickListener {
            private String link;
            private String imageUrl;
            private Context mContext;

            public LinkClickListener(String Link, FragmentActivity activity) {
                // Links starting with "http" are kept as is. Any other value becomes a path under
                // DIR_URL, and the empty link then marks the image case in onClick.
                if (Link.startsWith("http")) {
                    link = Link;
                } else {
                    link = "";
                    imageUrl = ApiConfig.DIR_URL + Link;
                }
                mContext = activity;
            }

            @Override
            public void onClick(View v) {
                if (link.isEmpty()) {
                    Intent intent = new Intent(mContext, ImageFullViewActivity.class);

                    Bundle args = new Bundle();
                    args.putString("cardurl", imageUrl);
                    intent.putExtras(args);

                    getOuter().startActivity(intent);
                    ((Activity) mContext).overridePendingTransition(R.anim.right_to_left_re, R.anim.right_to_left);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    getOuter().startActivity(intent);
                }
            }
        }


        /**
         * Gives nested listeners the enclosing fragment so they can start activities from it.
         */
        final FeedFragment2 getOuter() {
            return FeedFragment2.this;
        }
    }


    /**
     * View cache stored as a tag on each post row, filled once when the row is first bound.
     */
    final class FeedViewHolder {
        Button likeButton;
        Button commentButton;
        ImageButton shareButton;
        TextView likeCount;
        TextView commentCount;
        LoadmoreTextView detailView;
        ImageView imageView;
    }

    /**
     * Tag on a like button carrying the row position and the text view that shows the count.
     */
    final class LikeTag {
        int position;
        TextView likeCount;
    }

    /**
     * Toggles a post's like locally, tells the server through LikeTask, then re-queries so the row
     * redraws.
     */
    final class LikeClickListener implements View.OnClickListener {
        private Cursor cursor;

        public LikeClickListener(Cursor c) {
            cursor = c;
        }

        public final void swapCursor(Cursor c) {
            cursor = c;
        }

        @Override
        public void onClick(View v) {
            Bundle params = new Bundle();
            params.putString("location", String.valueOf(remoteEnabled));
            MApplication.analytics.logEvent("LikeClick", params);
            LikeTag tag = (LikeTag) v.getTag();
            int pos = tag.position;
            Button button = (Button) v;
            TextView likeCount = tag.likeCount;
            // With a null cursor, as for cards without the "OL" prefix, only the analytics event
            // is logged.
            if (cursor != null) {
                cursor.moveToPosition(pos);
                int liked = cursor.getInt(cursor.getColumnIndex("liked"));
                boolean isLiked = cursor.getInt(cursor.getColumnIndex("liked")) == 1;
                int mLiked = cursor.getInt(cursor.getColumnIndex("mliked"));
                isLiked = ((mLiked == 0 && isLiked) || mLiked == 2);

                // The count is raised by one here, and the liked branch subtracts two, so the net
                // change is minus one.
                int like_c = cursor.getInt(cursor.getColumnIndex("like_count")) + 1;
                String feed_id = cursor.getString(cursor.getColumnIndex("feed_id"));
                ContentValues values = new ContentValues();
                Log.d("mymy isLiked", mLiked + "," + isLiked + ";" + liked + ";" + like_c);
                // The mliked values written here always flip the shown state, and two taps always
                // return mliked to 0, meaning it matches the server again. Example: liked 1 and
                // mliked 0, with 5 likes; unliking writes mliked 1 and 4 likes, and liking again
                // writes (1+2)%3 = 0 and 5 likes. With liked 0, liking writes mliked 2, and
                // unliking writes mliked 0.
                if (isLiked) {
                    like_c -= 2;
                    values.put("like_count", like_c);
                    values.put("mliked", liked);
                    setLikeCount(FeedFragment2.this, likeCount, like_c);


                    button.setCompoundDrawablesWithIntrinsicBounds(ContextUtils.getTintedDrawable(getResources(), R.drawable.ic_like_gbutton), null, null, null);
                    button.setSelected(false);


                } else {
                    values.put("like_count", like_c);
                    values.put("mliked", (liked + 2) % 3);
                    setLikeCount(FeedFragment2.this, likeCount, like_c);

                    button.setCompoundDrawablesWithIntrinsicBounds(ContextUtils.getTintedDrawable(getResources(), R.drawable.ic_like_cbutton), null, null, null);
                    button.setSelected(true);
                }

                // The local row is updated before the server task starts, so the new state shows
                // even while offline.
                activity.getContentResolver().update(CardProvider.FEED_LIKES_URI, values, "feed_id like ? ", new String[]{feed_id});

                Bundle args = new Bundle();
                args.putString("card_id", cardId);
                args.putString("feed_id", feed_id);
                // The flag sent is the new state, the opposite of the state before the tap.
                args.putBoolean("like", !isLiked);


                Log.d("mymy checktask", "update feed task");
                startTask(args, new LikeTask(activity, listener));
                // Re-querying also swaps this listener's cursor for the new detail cursor.
                feedAdapter.refreshCursor(queryFeeds());

            }
        }
    }

    /**
     * Shares a post as a URL built from its feed id and reports the share to the server.
     */
    final class ShareClickListener implements View.OnClickListener, Runnable {
        private Cursor cursor;
        private Activity activity;

        public ShareClickListener(Cursor c, Activity Activity) {
            cursor = c;
            activity = Activity;
        }

        public final void swapCursor(Cursor c) {
            cursor = c;
        }

        @Override
        public void onClick(View v) {
            Bundle params = new Bundle();
            params.putString("location", String.valueOf(remoteEnabled));
            MApplication.analytics.logEvent("ShareClick", params);
            // The position comes from the tag set in bindItem. The cursor is read without a null
            // check, so it must be non-null when this runs.
            int position = (Integer) v.getTag();
            cursor.moveToPosition(position);

            String detail = cursor.getString(cursor.getColumnIndex("detail"));
            String id = cursor.getString(cursor.getColumnIndex("feed_id"));
            // Example: feed id 42 gives DIR_URL followed by "onlinecard/post/42".
            String imgUrl = ApiConfig.DIR_URL + "onlinecard/" + "post" + "/" + id;
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_SUBJECT, detail);
            share.putExtra(Intent.EXTRA_TEXT, imgUrl);

            final String feedId = id;
            // The server report runs on its own thread, and the share sheet opens without waiting
            // for it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    (new CardApi(activity, ApiConfig.SERVER_URL)).updateFeed(feedId, "share");
                }
            }).start();

            startActivity(share);

        }

        @Override
        public void run() {
            String id = cursor.getString(cursor.getColumnIndex("feed_id"));
            (new CardApi(activity, ApiConfig.SERVER_URL)).updateFeed(id, "share");
        }
    }

    /**
     * Opens the comment screen for a post, with the keyboard flag set and the card name read from
     * the cards table.
     */
    final class CommentClickListener implements View.OnClickListener {
        private Cursor cursor;

        public CommentClickListener(Cursor c) {
            cursor = c;
        }

        public final void swapCursor(Cursor c) {
            cursor = c;
        }

        @Override
        public void onClick(View v) {
            Bundle params = new Bundle();
            params.putString("location", String.valueOf(remoteEnabled));
            MApplication.analytics.logEvent("CommentClick", params);

            int position = (Integer) v.getTag();
            if (cursor != null) {
                cursor.moveToPosition(position);
                String id = cursor.getString(cursor.getColumnIndex("feed_id"));

                Intent intent = new Intent(activity, TestCommentActivity.class);

                String card_id = cursor.getString(cursor.getColumnIndex("card_id"));
                Log.d("mymy name id", card_id);
                Bundle args = new Bundle();
                args.putString("pid", id);

                // An empty name is passed when the card has no row in the cards table.
                Cursor nameCursor = getActivity().getContentResolver().query(CardProvider.CARDS_URI,
                        new String[]{"name"}, "card_id LIKE ?", new String[]{card_id}, "card_id asc limit 1");
                String name = "";
                if (nameCursor != null && nameCursor.getCount() > 0) {
                    nameCursor.moveToFirst();
                    name = nameCursor.getString(0);
                }
                if (nameCursor != null) nameCursor.close();
                Log.d("mymy name", card_id + ";" + name);

                args.putString("cardname", name);
                args.putBoolean("showkeyarg", true);
                args.putString("cardid", card_id);
                intent.putExtras(args);
                startActivity(intent);
            }
        }
    }

    /**
     * version is the like count. Zero or less blanks the text, and a positive count shows the
     * plural "like" string and makes the view visible.
     */
    static void setLikeCount(final FeedFragment2 fragment, final TextView count, final int version) {
        {
            Log.d("mymy setlike", version + ";");
            if (version <= 0) {

                count.setText("");

            } else {

                count.setText(fragment.getResources().getQuantityString(R.plurals.like, version, new Object[]{version}));
                count.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Same rule as setLikeCount for comments, except that the view's visibility is never changed.
     */
    static void setCommentCount(final FeedFragment2 fragment, final TextView count, final int version) {
        {
            Log.d("mymy setlike", version + ";");
            if (version <= 0) {

                count.setText("");

            } else {
                count.setText(fragment.getResources().getQuantityString(R.plurals.comment, version, new Object[]{version}));
            }
        }
    }
}
