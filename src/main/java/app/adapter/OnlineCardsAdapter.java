/*
 * RecyclerView adapter that lists online cards from one unfiltered list or from per-filter lists,
 * asks PageRequestListener for the next page when the last item of the active list is bound, and
 * drives subscription purchases from each row's button. currentFilter decides which list
 * getItemCount and onBindViewHolder read. addCards and appendCards fill the lists, markFetched
 * stops paging, and setFilter switches lists and requests the first page of an unseen filter.
 * Payment results arrive through the PaymentProcess.PaymentListener callbacks, which update the
 * matching cards and redraw. In show-all mode one extra footer row follows the unfiltered cards.
 */
package app.adapter;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.config.ApiConfig;
import app.task.SubscribeTask;
import app.util.CardApi;
import app.util.ContextUtils;
import app.util.ImageLoader;

import com.synera.cards.client.ForgotPasswordActivity;
import com.synera.cards.client.R;
import com.synera.cards.client.WebActivity;
import com.synera.cards.client.models.OnlineCard;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.utils.PaymentProcess;
import com.synera.cards.client.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class OnlineCardsAdapter extends RecyclerView.Adapter implements PaymentProcess.PaymentListener, MyRecyclerView.ClickAdapter {
    public Context context;
    /**
     * Reference to this adapter, passed as the payment listener from inside anonymous click
     * listeners, where this would mean the listener.
     */
    OnlineCardsAdapter self;
    /**
     * Unfiltered list; the list object given to the constructor is stored, not copied, and
     * addCards appends into it.
     */
    ArrayList<OnlineCard> cards;
    /**
     * Latest payment started from a row's button; each tap replaces it, and releasePayment acts on
     * it.
     */
    PaymentProcess paymentProcess;
    private SubscribeTask.SubscribeListener actionListener;
    private LayoutInflater inflater;
    private String uuid;
    private String token;
    /**
     * Set only by markFetched(null) and never reset, so the unfiltered list stops paging for the
     * adapter's lifetime.
     */
    private boolean endReached = false;
    boolean showAll = false;

    /**
     * Cards loaded per filter key, kept apart from cards; updateSubscription drops every entry
     * except the current filter's.
     */
    private HashMap<String, ArrayList<OnlineCard>> cardsByFilter = new HashMap<>();
    /**
     * Per filter, whether all pages are loaded: setFilter puts false for an unseen filter and
     * markFetched puts true.
     */
    private HashMap<String, Boolean> fetchedFilters = new HashMap<>();
    /**
     * Index in cards where the last appended batch starts; bindCard shows the nearby header there,
     * and 0 means no header.
     */
    private int nearbyStartIndex = 0;
    /**
     * null or empty selects the unfiltered list.
     */
    private String currentFilter = null;

    PageRequestListener pageRequestListener;
    private AdapterView.OnItemClickListener itemClickListener;

    /**
     * Each RGB output channel becomes 0.3R + 0.3G + 0.33B of the input, so the three are equal and
     * the pixel turns gray; the last row keeps alpha unchanged.
     */
    float[] grayscaleMatrix = new float[]{
            0.3f, 0.3f, 0.33f, 0, 0,
            0.3f, 0.3f, 0.33f, 0, 0,
            0.3f, 0.3f, 0.33f, 0, 0,
            0.0f, 0.0f, 0.0f, 1, 0};

    /**
     * Applied in bindCard to the images of expired cards.
     */
    private ColorMatrixColorFilter grayscaleFilter = new ColorMatrixColorFilter(grayscaleMatrix);
    private ImageLoader imageLoader;


    @Override
    public void onDialogConfirmed() {
        // Starts ForgotPasswordActivity for a result with request code 200; the cast holds because
        // the constructor takes an Activity.
        Intent intent = new Intent(context, ForgotPasswordActivity.class);
        ((Activity) context).startActivityForResult(intent, 200);
    }

    /**
     * One holder type serves both layouts: a row with a title view is a card row, otherwise the
     * view is the show-all footer and only its showall button reacts to clicks.
     */
    public final class OnlineCardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView titleView;
        public TextView detailView;
        public ImageView imageView;
        public ImageView badgeView;
        public Button renewButton;
        public TextView sectionTitleView;
        AdapterView.OnItemClickListener clickListener;
        /**
         * Set only by bindCard.
         */
        int position;

        public OnlineCardViewHolder(View view) {
            super(view);
            this.titleView = (TextView) view.findViewById(R.id.item_cards_title);
            if (titleView != null) {
                this.renewButton = (Button) view.findViewById(R.id.item_card_button_renew);
                this.imageView = (ImageView) view.findViewById(R.id.item_cards_image);
                this.detailView = (TextView) view.findViewById(R.id.item_cards_detail);
                this.badgeView = (ImageView) view.findViewById(R.id.item_card_image_badge);
                this.sectionTitleView = (TextView) view.findViewById(R.id.section_title);
                view.setOnClickListener(this);
            } else {
                view.findViewById(R.id.showall).setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View view) {
            // Passes null as the AdapterView and the stored position as both position and id; does
            // nothing until a listener is set.
            if (clickListener != null)
                clickListener.onItemClick(null, view, position, position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // View type 1 exists only in show-all mode and is the footer; every other case inflates
        // the card row layout.
        if (showAll) {
            if (viewType == 1) {
                View v = inflater.inflate(R.layout.item_showall, parent, false);
                return new OnlineCardViewHolder(v);
            }
            View v = inflater.inflate(R.layout.item_online_cards, parent, false);
            return new OnlineCardViewHolder(v);
        }
        View v = inflater.inflate(R.layout.item_online_cards, parent, false);
        return new OnlineCardsAdapter.OnlineCardViewHolder(v);
    }

    public OnlineCardsAdapter(Activity context, ArrayList cards, PageRequestListener pageRequestListener, SubscribeTask.SubscribeListener actionListener, boolean showAll) {
        this.context = context;
        this.pageRequestListener = pageRequestListener;
        this.showAll = showAll;
        self = this;
        inflater = LayoutInflater.from(context);
        // The device uuid and token are read once here and appended to every image URL built in
        // bindCard.
        uuid = CardApi.getDeviceUuid(context);
        token = CardApi.findToken(context);
        this.cards = cards;
        imageLoader = ImageLoader.getInstance(context);
        this.actionListener = actionListener;
    }

    @Override
    public void setClickListener(AdapterView.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void releasePayment() {
        // Does nothing when no payment has been started.
        if (paymentProcess != null)
            paymentProcess.sendPurchaseSms();
    }

    public void addCards(String filter, ArrayList<OnlineCard> cards) {
        // A null filter appends to the unfiltered list, a known filter appends to its list, and an
        // unknown filter stores the given list object itself.
        if (filter == null)
            this.cards.addAll(cards);
        else if (cardsByFilter.containsKey(filter))
            cardsByFilter.get(filter).addAll(cards);
        else cardsByFilter.put(filter, cards);

        // The refresh runs in every case except when both filters are non-null and differ: a page
        // for "food" arriving while "travel" is shown changes no visible row and is skipped.
        if (filter == null && currentFilter == null) {
            notifyDataSetChanged();
        } else if (filter != null && currentFilter == null) {
            notifyDataSetChanged();
        } else if (filter == null && currentFilter != null) {
            notifyDataSetChanged();
        } else if (currentFilter.contentEquals(filter)) {
            notifyDataSetChanged();
        }
    }

    public void appendCards(ArrayList<OnlineCard> cards) {
        // Records where the new batch will start before adding it, so with 12 cards loaded the
        // nearby header lands on position 12; with none loaded it stays 0 and no header is shown.
        nearbyStartIndex = this.cards.size();
        addCards(null, cards);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates OnlineCardViewHolder.
        OnlineCardViewHolder cardHolder = (OnlineCardViewHolder) holder;
        // The last row in show-all mode is the footer; it only gets the click listener and no card
        // data.
        if (showAll && position == getItemCount() - 1) {
            cardHolder.clickListener = itemClickListener;
        } else {
            // With a filter set, a position beyond that filter's list, or a filter with no list
            // yet, is left unbound.
            if (currentFilter == null || currentFilter.isEmpty()) {
                bindCard(cardHolder, cards.get(position), position);
            } else if (cardsByFilter.get(currentFilter) != null && cardsByFilter.get(currentFilter).size() > position)
                bindCard(cardHolder, cardsByFilter.get(currentFilter).get(position), position);
        }
    }


    /**
     * Fills one card row; binding the last item of the active list requests the next page with
     * that list's size as offset, for example position 19 of 20 cards asks for offset 20.
     */
    public void bindCard(final OnlineCardViewHolder holder, OnlineCard card, int position) {
        holder.position = position;

        if (itemClickListener != null)
            holder.clickListener = itemClickListener;
        if (currentFilter == null || currentFilter.isEmpty()) {
            if (position == cards.size() - 1 && pageRequestListener != null && !endReached) {
                pageRequestListener.loadPage(position + 1, null);
            }
        } else if (position == cardsByFilter.get(currentFilter).size() - 1 && pageRequestListener != null && !fetchedFilters.get(currentFilter)) {
            pageRequestListener.loadPage(position + 1, currentFilter);
        }

        // Row 0 carries the section header, "Featured" in show-all mode and "Results" otherwise;
        // other rows hide it, which matters because holders are reused.
        if (position == 0) {
            holder.sectionTitleView.setVisibility(View.VISIBLE);
            if (showAll)
                holder.sectionTitleView.setText("Featured");
            else holder.sectionTitleView.setText("Results");

        } else if (nearbyStartIndex > 0 && position == nearbyStartIndex) {
            holder.sectionTitleView.setVisibility(View.VISIBLE);
            holder.sectionTitleView.setText(R.string.nearby_cards);
        } else holder.sectionTitleView.setVisibility(View.GONE);

        holder.titleView.setText(card.name);
        holder.detailView.setText(card.description);
        // The click listeners read the card back from this tag.
        holder.renewButton.setTag(card);
        // Reset on each bind because a reused holder may still carry the gray background.
        holder.renewButton.setBackground(context.getResources().getDrawable(R.drawable.btn_item_default));

        // onlineStatus 1 and 2 show a badge, 0 and 3 hide it, and 3 also prefixes the title with a
        // warning sign; any other value leaves the badge as the reused holder had it.
        switch (card.onlineStatus) {
            case 0:
                holder.badgeView.setVisibility(View.GONE);
                break;
            case 1:
                holder.badgeView.setVisibility(View.VISIBLE);
                holder.badgeView.setImageResource(R.drawable.marker_new_card);
                break;
            case 2:
                holder.badgeView.setVisibility(View.VISIBLE);
                holder.badgeView.setImageResource(R.drawable.marker_hot_card);
                break;
            case 3:
                holder.badgeView.setVisibility(View.GONE);
                holder.titleView.setText("⚠ " + card.name);
                break;
        }

        // Seconds since the epoch, the unit expireStatus is compared in; an expireStatus of 0
        // means no expiry.
        long currentTime = System.currentTimeMillis() / 1000;

        // Expiring means the expiry is ahead but under 30 days (2,592,000 s) away, so a card
        // ending in 10 days counts; expired means it has passed. These badges override the status
        // badge set above.
        boolean inExpirePeriod = card.expireStatus != 0 && card.expireStatus > currentTime && (card.expireStatus - currentTime < (60 * 60 * 24 * 30));
        boolean expired = card.expireStatus != 0 && card.expireStatus < currentTime;
        if (inExpirePeriod) {
            holder.badgeView.setVisibility(View.VISIBLE);
            holder.badgeView.setImageResource(R.drawable.ic_marker_expiring_card);
        } else if (expired) {
            holder.badgeView.setVisibility(View.VISIBLE);
            holder.badgeView.setImageResource(R.drawable.marker_expired_card);
        }

        // setColorFilter(0) replaces the grayscale filter so a reused holder loses it.
        if (expired)
            holder.imageView.setColorFilter(grayscaleFilter);
        else
            holder.imageView.setColorFilter(0);

        // subscribeStatus 0 is not subscribed, 1 waiting and 2 subscribed, matching the values set
        // by onPurchaseFailed, onSmsSent and onPurchaseSucceeded.
        switch (card.subscribeStatus) {
            // Not subscribe
            case 0:
                holder.renewButton.setEnabled(true);
                // Cards that cannot be self-subscribed, and full ones, get a disabled gray button;
                // otherwise the button shows the price, or the buy label when free, and starts a
                // payment.
                if (!card.selfSubscribe) {
                    holder.renewButton.setEnabled(false);
                    holder.renewButton.setBackground(context.getResources().getDrawable(R.drawable.btn_item_gray));
                    holder.renewButton.setText(R.string.card_info_button_atstore);
                } else if (card.isFull) {
                    holder.renewButton.setBackground(context.getResources().getDrawable(R.drawable.btn_item_gray));
                    holder.renewButton.setEnabled(false);
                    holder.renewButton.setText(context.getResources().getString(R.string.card_full_quata));
                } else {
                    if (card.price == 0) {
                        holder.renewButton.setText(R.string.card_info_button_buy);
                    } else {
                        holder.renewButton.setText(ContextUtils.formatCurrencyOrFree(context, card.price, "THB"));
                    }
                    holder.renewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            OnlineCard tappedCard = (OnlineCard) view.getTag();
                            // Each tap builds a new PaymentProcess that reports back to this
                            // adapter, replacing any earlier one.
                            paymentProcess = new PaymentProcess((AppCompatActivity) context, tappedCard, self);

                            paymentProcess.showSubscribeConfirm();
                        }
                    });
                }
                break;
            // Waiting
            case 1:
                holder.renewButton.setText("Waiting");
                holder.renewButton.setEnabled(false);
                break;
            //Subscribed
            case 2:

                // A subscribed card within 30 days of expiry can be renewed through the same
                // payment flow; otherwise the button opens the card.
                if (inExpirePeriod) {
                    holder.renewButton.setEnabled(true);
                    if (card.price == 0) {
                        holder.renewButton.setText(R.string.card_info_button_buy);
                    } else {
                        holder.renewButton.setText(ContextUtils.formatCurrencyOrFree(context, card.price, "THB"));
                    }

                    holder.renewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            OnlineCard tappedCard = (OnlineCard) view.getTag();
                            paymentProcess = new PaymentProcess((AppCompatActivity) context, tappedCard, self);
                            paymentProcess.showSubscribeConfirm();
                        }
                    });
                } else {
                    holder.renewButton.setBackground(context.getResources().getDrawable(R.drawable.btn_item_gray));
                    holder.renewButton.setEnabled(true);
                    holder.renewButton.setText(context.getString(R.string.store_open));
                    holder.renewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            OnlineCard card = (OnlineCard) view.getTag();
                            // Stores the card in the content provider under its id and then opens
                            // WebActivity for it.
                            ContentValues cv = new ContentValues();
                            cv.put("_id", card.id);
                            cv.put("name", card.name);
                            cv.put("subscribed", "Y");
                            cv.put("description", card.description);
                            cv.put("price", card.price);
                            cv.put("image", card.iconurl);
                            cv.put("statusonline", card.onlineStatus);
                            cv.put("publish", "Y");
                            cv.put("has_helpdesk", 0);

                            // update returns the number of changed rows; below 1 means no row has
                            // this id yet, so it is inserted.
                            if (context.getContentResolver().update(CardProvider.CARDS_ONLINE_URI, cv, "_id LIKE ?", new String[]{card.id}) < 1)
                                context.getContentResolver().insert(CardProvider.CARDS_ONLINE_URI, cv);
                            Intent intent = new Intent(context, WebActivity.class);
                            intent.putExtra("extra.id", card.id);
                            context.startActivity(intent);
                        }
                    });
                }
                break;
        }

        // The thumbnail path is the icon path with "/full" replaced by "/crop", requested with the
        // stored token and uuid as query parameters.
        String thumbnailUrl = card.iconurl.replace("/full", "/crop");
        imageLoader.loadImage(ApiConfig.baseUrl + thumbnailUrl + "?" + "token=" + token + "&uuid=" + uuid, holder.imageView,
                context.getResources().getDrawable(R.drawable.card_thumbnail_loading), 0, 0, 2);

    }

    public Object getItem(int position) {
        // Falls back to the unfiltered list when the current filter has no list yet.
        if (currentFilter == null || currentFilter.isEmpty() || cardsByFilter.get(currentFilter) == null) {
            return cards.get(position);
        } else
            return cardsByFilter.get(currentFilter).get(position);
    }

    @Override
    public int getItemCount() {

        // Show-all mode counts the unfiltered cards plus the footer and ignores any filter; a
        // filter with no loaded list counts 0.
        if (showAll) {
            return cards.size() + 1;
        } else if (currentFilter == null || currentFilter.isEmpty())
            return cards.size();
        else if (cardsByFilter.containsKey(currentFilter))
            return cardsByFilter.get(currentFilter).size();
        else
            return 0;
    }


    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the list is switched or refreshed.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the last row in show-all mode has type 1, which onCreateViewHolder and
        // onBindViewHolder treat as the footer.
        if (showAll) {
            if (position < getItemCount() - 1) {
                return 0;
            } else return 1;
        }
        return super.getItemViewType(position);
    }

    public void setShowAll(boolean showAll) {
        // Only changes the flag; rows change at the next refresh.
        this.showAll = showAll;
    }

    /**
     * Marks a filter (or the unfiltered list when null) as fully loaded so no further pages are requested.
     */
    public void markFetched(String filter) {
        if (filter == null)
            endReached = true;
        else fetchedFilters.put(filter, true);
    }

    @Override
    public void onSmsSent(String cardId) {
        // The SMS step marks the card waiting (1), success marks it subscribed (2), and failure
        // returns it to not subscribed (0); the last argument becomes isSubscribed.
        updateSubscription(1, cardId, false);
    }

    @Override
    public void onPurchaseSucceeded(String cardId) {
        updateSubscription(2, cardId, true);
    }

    @Override
    public void onPurchaseFailed(String cardId) {
        updateSubscription(0, cardId, false);
    }

    /**
     * An unseen filter starts loading at offset 0. The list is refreshed at once and stays empty
     * until addCards delivers that page.
     */
    public void setFilter(String filter) {
        currentFilter = filter;
        // null returns to the unfiltered list, and a filter already loaded is only redrawn.
        if (filter == null) {
            notifyDataSetChanged();
        } else if (!cardsByFilter.containsKey(filter)) {
            notifyDataSetChanged();
            if (pageRequestListener != null)
                pageRequestListener.loadPage(0, filter);
            // The false entry lets bindCard keep paging this filter until markFetched(filter).
            fetchedFilters.put(filter, false);
        } else {
            notifyDataSetChanged();
        }
    }

    /**
     * Sets the status on each card with this id in the unfiltered list and in the current filter's
     * list and clears its expiry, then drops every other filter's list and loaded flag so
     * setFilter fetches them anew.
     */
    public void updateSubscription(int status, String cardId, boolean fetch) {
        for (OnlineCard c : cards) {
            if (c.id.contentEquals(cardId)) {
                c.isSubscribed = fetch;
                c.subscribeStatus = status;
                c.expireStatus = 0;
            }
        }
        // The iterator's own remove lets entries be dropped while the map is walked.
        Iterator iterator = cardsByFilter.entrySet().iterator();
        try {
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                String filter = (String) entry.getKey();
                // When no filter is active this never matches, so every cached filter list is
                // dropped.
                if (filter.equals(currentFilter)) {
                    for (OnlineCard c : cardsByFilter.get(currentFilter))
                        if (c.id.contentEquals(cardId)) {
                            c.isSubscribed = fetch;
                            c.subscribeStatus = status;
                            c.expireStatus = 0;
                        }
                } else {
                    iterator.remove();
                    fetchedFilters.remove(filter);
                }
            }
            notifyDataSetChanged();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asked for the next page: offset is the number of cards already in the target list, and
     * filter is null for the unfiltered list.
     */
    public interface PageRequestListener {
        void loadPage(final int offset, final String filter);
    }
}
