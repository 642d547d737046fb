/*
 * Feeds a RecyclerView with local card rows read from a content-provider cursor, followed by
 * online cards held in memory per category id. getItemCount counts both sources and also sets
 * showingOnline and onlineStartPosition. getItemViewType, getCardId, getCardName, isExpired and
 * onBindViewHolder then use those two fields to decide whether a position indexes the cursor or
 * the online list. filter and refresh replace the cursor with a new query built from a local
 * category and an optional name search, and putOnlineCards and appendOnlineCards fill the online
 * lists; each of these ends with notifyDataSetChanged. Pin taps go through togglePin, which writes
 * the database and sends a broadcast.
 */
package app.adapter;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.config.ApiConfig;
import app.util.CardApi;
import app.util.CardDatabaseHelper;
import app.util.ContextUtils;
import app.util.ImageLoader;
import app.util.ImageSource;

import com.synera.cards.client.R;
import com.synera.cards.client.fragments.CardlistFragment;
import com.synera.cards.client.models.OnlineCard;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.view.MyRecyclerView;

import java.util.HashMap;
import java.util.List;

/**
 * View type 0 is a local card bound from the cursor row at the same position; view type 1 is an
 * online card bound from the list stored under onlineCategoryId, offset by onlineStartPosition.
 */
public final class CardListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements MyRecyclerView.ClickAdapter{

    /**
     * Has no methods. onBindViewHolder casts the registered instance to CardlistFragment to ask
     * for the next page of online cards, so the listener passed to setPageListener must be that
     * fragment type.
     */
    public interface CardPageListener {
    }

    private Context context;
    private final LayoutInflater inflater;
    private final ContentResolver resolver;
    private final Uri cardUri;
    private final ImageLoader imageLoader;
    private final String deviceUuid;
    private final String token;
    /**
     * Starts as "all", the same selection the constructor's first query uses, so the initial
     * cursor and the stored category agree.
     */
    private String category = "all";
    /**
     * Lists of online cards keyed by category id; only the list under onlineCategoryId is shown,
     * after all local rows.
     */
    private HashMap<String, List<OnlineCard>> onlineCards = new HashMap<>();
    /**
     * Null or empty means no online rows and no name search. In filter a non-empty value is also
     * wrapped in % and used as a LIKE pattern on the card name.
     */
    private String onlineCategoryId = null;
    /**
     * Shared by every position-based accessor, each of which moves it with moveToPosition, so no
     * caller can rely on where it was left.
     */
    private Cursor cursor;
    private AdapterView.OnItemClickListener itemClickListener;
    private CardPageListener pageListener;

    /**
     * Screen density from the display metrics, used to turn fixed dp sizes into pixels and as the
     * integer density segment of level-image URLs.
     */
    private float density;
    /**
     * 90 dp in pixels; at density 2.0 this is 180, and imageHeight is 56 dp, so 112.
     */
    private int thumbSize;
    private int imageWidth;
    private int imageHeight;

    /**
     * Colour matrix behind grayscaleFilter, which onBindViewHolder applies only to expired
     * card_type 0 thumbnails.
     */
    float[] grayscaleMatrix = {
        0.3f, 0.3f, 0.33f, 0, 0,
        0.3f, 0.3f, 0.33f, 0, 0,
        0.3f, 0.3f, 0.33f, 0, 0,
        0, 0, 0, 1, 0,
    };
    private ColorMatrixColorFilter grayscaleFilter = new ColorMatrixColorFilter(grayscaleMatrix);

    public CardListAdapter(Context context) {
        // Ids come from getItemId, which returns the position itself.
        setHasStableIds(true);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        resolver = context.getContentResolver();
        cardUri = CardProvider.CARDS_URI;
        imageLoader = ImageLoader.getInstance(context);
        deviceUuid = CardApi.getDeviceUuid(context);
        token =  CardApi.findToken(context);
        this.context = context;

        // Field initialisers, including columns declared below, run before this constructor body,
        // so columns is already set when the query further down uses it.
        density = context.getResources().getDisplayMetrics().density;
        thumbSize = (int)(90 * density);
        imageWidth = thumbSize;
        imageHeight = (int)(56 * density);

        // Same selection as filter's "all" branch with no name search. It drops rows flagged 'D'
        // and keeps rows with hide = 0 and mhide = 0, or with mhide = 1. Sorting by nears
        // ascending puts negative nears rows first, then rows with the larger pin value, then the
        // most recently changed.
        cursor = resolver.query(cardUri, columns,
            "(flag is null or flag <> 'D') and ((hide = 0 and mhide = 0) or mhide = 1)",
            null, "nears asc,pin desc,changed desc");
    }

    /**
     * Column list shared by every cursor query; onBindViewHolder, getCardId, getCardName and
     * isExpired read these names through getColumnIndex.
     */
    private final String[] columns = new String[] {
        "level_id", "img_update", "name", "status",
        "card_type", "thumb_id", "unread_feeds", "card_id", "flag",
        "card_description", "pin", "created", "expire_date",
        "nears"
    };

    /**
     * Same column list and sort order as the other queries, with the selection and arguments
     * supplied by the caller.
     */
    private Cursor queryCards(String where, String[] args) {
        return resolver.query(cardUri, columns, where, args, "nears asc,pin desc,changed desc");
    }

    /**
     * Looks up the first img_url for the card whose defaultOrder is 1. A value starting with
     * "http" is loaded through imageLoader with the loading placeholder; any other value goes to
     * ImageSource.decodeSampled at thumbSize. Returns true once a non-null URL has been handed
     * off, so callers build a server URL only on false. The image cursor is closed on both return
     * paths.
     */
    private boolean loadCardImage(ImageView thumbView, String cardId) {
        Cursor imgCursor = resolver.query(CardProvider.IMAGES_REAL_URI,
                new String[] { "img_url" },
                "card_id like ? and defaultOrder = 1", new String[] { cardId }, null);
        if(imgCursor != null && imgCursor.moveToNext()) {
            String imgUrl = imgCursor.getString(imgCursor.getColumnIndex("img_url"));
            if(imgUrl != null) {
                if(imgUrl.startsWith("http")) {
                    try {
                        // Any exception from the loader is swallowed and the method still returns
                        // true, so the caller does not try its server fallback.
                        imageLoader.loadWithPlaceholder(imgUrl, thumbView,
                            ResourcesCompat.getDrawable(context.getResources(),
                                    R.drawable.card_thumbnail_loading, null), imageWidth, imageHeight);
                    } catch (Exception ignored) {
                    }
                } else {
                    Bitmap bitmap = ImageSource.decodeSampled(thumbSize, imgUrl);
                    thumbView.setImageBitmap(bitmap);
                }
                imgCursor.close();
                return true;
            }
        }
        if(imgCursor != null) imgCursor.close();
        return false;
    }

    //custom onClickItem-listener
    @Override
    public final void setClickListener(AdapterView.OnItemClickListener itemClickListener) {
        // Only stored here; onBindViewHolder copies it into each holder, so holders bound before
        // this call keep a null listener until they are bound again.
        this.itemClickListener = itemClickListener;
    }

    /**
     * Holder for local card rows. The item view and the pin star each forward clicks to onClick,
     * which tells them apart by view id.
     */
    public final class CardViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener
    {
        ImageView thumbView;
        TextView titleView;
        TextView countView;
        TextView detailView;
        ImageView photoView;
        TextView headerView;
        ImageView badgeView;
        ImageView pinView;

        /**
         * pinState and cardId are set by bindPin during binding and read when the star is tapped.
         */
        private int pinState;
        private String cardId;

        /**
         * Set on every bind and passed to the listener as both position and id, with a null
         * AdapterView.
         */
        int position;
        AdapterView.OnItemClickListener clickListener;

        public CardViewHolder(View itemView)
        {
            super(itemView);
            titleView = itemView.findViewById(R.id.item_cards_title);
            detailView = itemView.findViewById(R.id.item_cards_detail);
            thumbView = itemView.findViewById(R.id.item_cards_image);
            photoView = itemView.findViewById(R.id.item_card_image_photo);
            countView = itemView.findViewById(R.id.item_card_image_count);
            badgeView = itemView.findViewById(R.id.item_card_image_badge);
            pinView = itemView.findViewById(R.id.item_card_pin);
            // The star gets its own listener, so a tap on it toggles the pin and does not reach
            // the item click listener.
            pinView.setOnClickListener(this);
            headerView = itemView.findViewById(R.id.listHeader);
            itemView.setOnClickListener(this);
        }

        public void bindPin(int pin, String cardId) {
            this.pinState = pin;
            this.cardId = cardId;
        }

        @Override
        public void onClick(View view) {
            if(view.getId() == R.id.item_card_pin) {
                // Keeps the returned state so a second tap flips the pin back without waiting for
                // a rebind.
                this.pinState = togglePin(this.pinState, this.cardId, this.pinView);
            } else if (clickListener != null) {
                clickListener.onItemClick(null, view, position, position);
            }
        }
    }

    /**
     * Holder for online card rows, and for a layout variant that has no title view.
     */
    public final class OnlineCardViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        public TextView titleView;
        public TextView detailView;
        public Button renewButton;
        public ImageView imageView;
        public ImageView badgeView;
        public TextView sectionView;

        int position;
        AdapterView.OnItemClickListener clickListener;

        public OnlineCardViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.item_cards_title);
            // Without a title view only the showall view gets the click listener, and every other
            // field stays null.
            if(titleView == null) {
                itemView.findViewById(R.id.showall).setOnClickListener(this);
                return;
            }
            renewButton = itemView.findViewById(R.id.item_card_button_renew);
            // Binding later changes the button's text, background and enabled state, but not its
            // visibility.
            renewButton.setVisibility(View.INVISIBLE);
            imageView = itemView.findViewById(R.id.item_cards_image);
            detailView = itemView.findViewById(R.id.item_cards_detail);
            badgeView = itemView.findViewById(R.id.item_card_image_badge);
            sectionView = itemView.findViewById(R.id.section_title);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null)  {
                clickListener.onItemClick(null, view, position, position);
            }
        }
    }

    /**
     * Flips the pin star on v and writes the new state for cardId. When v is null the returned
     * state is always 0, but the database write still follows pin. Unpinning stores pin 0 and flag
     * "U"; pinning stores the current epoch second and flag "P", so with "pin desc" the latest pin
     * sorts first. Either way "changed" becomes now, and a broadcast tells other components that a
     * card was updated.
     */
    public final int togglePin(int pin, String cardId, ImageView v) {
        Context context = this.context;
        Drawable d;
        int newState;
        if(v != null) {
            if (pin == 1) {
                newState = 0;
                d = AppCompatResources.getDrawable(context, R.drawable.star_unpin);
            } else {
                newState = 1;
                d = AppCompatResources.getDrawable(context, R.drawable.star_pin);
            }
            DrawableCompat.setTint(d, v.getResources().getColor(R.color.accent));
            DrawableCompat.setTint(d, v.getResources().getColor(R.color.accent));
            v.setImageDrawable(d);
        } else {
            newState = 0;
        }
        ContentValues values = new ContentValues();
        // Epoch seconds, the same unit the pin, changed, created and expire_date comparisons use.
        int now = (int) (System.currentTimeMillis() / 1000);
        if (pin == 1) {
            values.put("pin", 0);
            values.put("flag", "U");
        } else {
            values.put("pin", now);
            values.put("flag", "P");
        }
        values.put("changed", now);
        // Matches with LIKE on card_id, so every row whose id matches the pattern is updated.
        resolver.update(CardProvider.CARDS_URI, values,"card_id like ?", new String[]{cardId});
        Intent intent = new Intent();
        intent.setAction(context.getString(R.string.action_update_card));
        intent.addCategory(context.getString(R.string.account_authority));
        context.sendBroadcast(intent);
        return newState;
    }

    /**
     * Relies on showingOnline and onlineStartPosition from the latest getItemCount call. For
     * example, with 5 local rows, position 7 maps to online index 2, while positions 0 to 4 read
     * card_id from the cursor. A negative position returns null.
     */
    public final String getCardId(int position) {
        if(showingOnline) {


            if(position >= onlineStartPosition) {
                return onlineCards.get(onlineCategoryId).get(position - onlineStartPosition).id;
            } else if(position >= 0) {
                cursor.moveToPosition(position);
                return cursor.getString(cursor.getColumnIndex("card_id"));
            }
        } else if(position >= 0) {
            cursor.moveToPosition(position);
            return cursor.getString(cursor.getColumnIndex("card_id"));
        }
        return null;

    }

    /**
     * Same position mapping as getCardId, but returns the name column or the online card's name.
     */
    public final String getCardName(int position) {
        if(showingOnline) {
            if(position >= onlineStartPosition) {
                return onlineCards.get(onlineCategoryId).get(position - onlineStartPosition).name;
            } else if(position >= 0) {
                cursor.moveToPosition(position);
                return cursor.getString(cursor.getColumnIndex("name"));
            }
        } else if(position >= 0) {
            cursor.moveToPosition(position);
            return cursor.getString(cursor.getColumnIndex("name"));
        }
        return null;
    }

    /**
     * Written only by getItemCount and read by the position mapping methods. onlineStartPosition
     * keeps its last value when showingOnline goes false.
     */
    boolean showingOnline = false;
    int onlineStartPosition = -1;

    /**
     * Resets showingOnline, then counts cursor rows; a null cursor counts as 0. For example, 5
     * local rows and 3 online cards set onlineStartPosition to 5 and return 8. An empty online
     * list adds nothing and leaves showingOnline false.
     */
    @Override
    public final int getItemCount() {
        showingOnline = false;
        int result = cursor == null ? 0 : cursor.getCount();
        // Online rows are only counted when a non-empty onlineCategoryId has a list stored under
        // it.
        if(this.onlineCategoryId != null && !this.onlineCategoryId.isEmpty()) {
            if(onlineCards.get(this.onlineCategoryId) != null) {
                int online = onlineCards.get(this.onlineCategoryId).size();
                if(online > 0) {
                    showingOnline = true;
                    onlineStartPosition = result;
                }
                result += online;
            }
        }
        return result;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    /**
     * Returns 1 for online positions and 0 otherwise; onCreateViewHolder uses the same numbers to
     * choose a layout.
     */
    @Override
    public final int getItemViewType(int position) {
        if(showingOnline && position >= onlineStartPosition) {
            return 1;
        }
        return 0;
    }

    /**
     * Returns the online card's onlineStatus, or 0 for any local position.
     */
    public final int getOnlineStatus(int position) {
        if(showingOnline && position >= onlineStartPosition) {
            return onlineCards.get(this.onlineCategoryId).get(position - onlineStartPosition).onlineStatus;
        }
        return 0;
    }

    /**
     * Online rows never count as expired. For a local row, expire_date 0 means no expiry;
     * otherwise the row is expired once that epoch second is in the past.
     */
    public final boolean isExpired(int position) {
        if(showingOnline) {
            if(position >= onlineStartPosition) {
                return false;
            } else if(position >= 0) {
                cursor.moveToPosition(position);
                long expireDate = cursor.getLong(cursor.getColumnIndex("expire_date"));
                long now = System.currentTimeMillis() / 1000L;
                return expireDate != 0 && expireDate < now;
            }
        } else if(position >= 0) {
            cursor.moveToPosition(position);
            long expireDate = cursor.getLong(cursor.getColumnIndex("expire_date"));
            long now = System.currentTimeMillis() / 1000L;
            return expireDate != 0 && expireDate < now;
        }
        return false;
    }

    /**
     * True for every position when no online rows are shown, otherwise for positions before the
     * online block.
     */
    public final boolean isLocalPosition(int position) {
        return !showingOnline || position < onlineStartPosition;
    }

    /**
     * Re-runs the query with the stored values; because the stored category is never null, the
     * current onlineCategoryId is kept.
     */
    public final void refresh() {
        filter(category, onlineCategoryId);
    }

    /**
     * A null category keeps the current one. A null or empty online id clears the stored one when
     * the category is also null, and otherwise reuses it. For example, filter("hide", null) with
     * "cafe" stored runs the hide query with name LIKE "%cafe%".
     */
    public final void filter(String newCategory, String newOnlineCategoryId) {
        if(newOnlineCategoryId == null || newOnlineCategoryId.isEmpty()) {
            if(newCategory == null) {
                newOnlineCategoryId = null;
                this.onlineCategoryId = null;
            } else {
                newOnlineCategoryId = this.onlineCategoryId;
            }
        } else {
            this.onlineCategoryId = newOnlineCategoryId;
        }
        if(newCategory == null) {
            newCategory = this.category;
        }
        this.category = newCategory;

        // The old cursor is closed before it is replaced, so nothing may hold on to it after this
        // call.
        cursor.close();

        if (newOnlineCategoryId == null || newOnlineCategoryId.length() < 1) {
            // "online" limits the rows to card ids that start with OL.
            if (newCategory.contentEquals("online")) {
                cursor = resolver.query(cardUri, columns,
                    "(flag is null or flag <> 'D') and ((hide = 0 and mhide = 0) or mhide = 1) and card_id like 'OL%'",
                    null, "nears asc,pin desc,changed desc");
            } else if (newCategory.contentEquals("all")) {
                cursor = resolver.query(cardUri, columns,
                    "(flag is null or flag <> 'D') and ((hide = 0 and mhide = 0) or mhide = 1)",
                    null, "nears asc,pin desc,changed desc");
            } else if (newCategory.contentEquals("hide")) {
                // "hide" uses the opposite visibility test: hide = 1 with mhide = 0, or mhide = 2.
                cursor = resolver.query(cardUri, columns,
                    "(flag is null or flag <> 'D') and ((hide = 1 and mhide = 0) or mhide = 2)",
                    null, "nears asc,pin desc,changed desc");
            } else {
                // Any other category string is matched as a cat_id value.
                cursor = resolver.query(cardUri, columns,
                    "(flag is null or flag <> 'D') and ((hide = 0 and mhide = 0) or mhide = 1) and cat_id = ?",
                    new String[]{newCategory}, "nears asc,pin desc,changed desc");
            }
        } else {
            // Wrapping in % makes the LIKE a substring match; "cafe" becomes "%cafe%".
            String name = "%" + newOnlineCategoryId + "%";
            if(newCategory.contentEquals("online")) {
                cursor = resolver.query(cardUri, columns,
                    "(flag is null or flag <> 'D') and ((hide = 0 and mhide = 0) or mhide = 1) and card_id like 'OL%' and (name like ? )",
                    new String[] {name}, "nears asc,pin desc,changed desc");
            } else if(newCategory.contentEquals("all")) {
                cursor = resolver.query(cardUri, columns,
                    "(flag is null or flag <> 'D') and ((hide = 0 and mhide = 0) or mhide = 1) and (name like ? )",
                    new String[] {name}, "nears asc,pin desc,changed desc");
            } else if(newCategory.contentEquals("hide")) {
                cursor = resolver.query(cardUri, columns,
                    "(flag is null or flag <> 'D') and ((hide = 1 and mhide = 0) or mhide = 2) and (name like ? )",
                    new String[] {name}, "nears asc,pin desc,changed desc");
            } else {
                cursor = resolver.query(cardUri, columns,
                    "(flag is null or flag <> 'D') and ((hide = 0 and mhide = 0) or mhide = 1) and cat_id = ? and (name like ? )",
                    new String[] {newCategory, name}, "nears asc,pin desc,changed desc");
            }
        }
        // Makes the RecyclerView call getItemCount again, which recomputes the online offset for
        // the new cursor size.
        notifyDataSetChanged();
    }

    public final void setPageListener(CardPageListener pageListener) {
        this.pageListener = pageListener;
    }

    /**
     * Type 0 reads every column of the cursor row first, then looks at the previous row to decide
     * on a header, then sets pin, badge, count and thumbnail. Type 1 binds the online card at
     * position - onlineStartPosition and may ask for the next page.
     */
    @Override
    public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        int type = holder.getItemViewType();

        String deviceUuid = this.deviceUuid;
        String token = this.token;
        Context context = this.context;

        if(type == 0){
            CardViewHolder h = (CardViewHolder)holder;
            int pin = CardDatabaseHelper.NONE;
            cursor.moveToPosition(position);
            h.position = position;
            // The holder's listener is only overwritten when one is set, so a recycled holder
            // keeps its earlier listener otherwise.
            if(itemClickListener != null) h.clickListener = itemClickListener;
            long created = cursor.getLong(cursor.getColumnIndex("created"));
            long expire = cursor.getLong(cursor.getColumnIndex("expire_date"));
            long now = System.currentTimeMillis() / 1000L;
            // expire 0 means no expiry date. For example, expire = now + 86400 falls inside the
            // window, while an expire already in the past counts only as expired.
            boolean expiringSoon = expire != 0 && expire > now && (expire - now) < (86400*30); // One month
            boolean expired = expire != 0 && expire < now;

            int nears = cursor.getInt(cursor.getColumnIndex("nears"));

            String name = cursor.getString(cursor.getColumnIndex("name"));
            String desc = cursor.getString(cursor.getColumnIndex("card_description")).trim();
            String thumb = cursor.getString(cursor.getColumnIndex("thumb_id"));
            String cardId = cursor.getString(cursor.getColumnIndex("card_id"));
            String status = cursor.getString(cursor.getColumnIndex("status"));
            String flag = cursor.getString(cursor.getColumnIndex("flag"));

            // New means created less than 86400 seconds ago and having an id that starts with OL.
            boolean isNew = (now - created) < 86400 && cardId.startsWith("OL");

            Integer unreadFeeds = cursor.getInt(cursor.getColumnIndex("unread_feeds"));
            Integer cardType = cursor.getInt(cursor.getColumnIndex("card_type"));

            Integer isPinned = cursor.getInt(cursor.getColumnIndex("pin"));

            Drawable d;
            // Reading the previous row moves the shared cursor to position - 1, so every column of
            // this row is read above this point.
            int prevNears = 0;
            if(position > 0) {
                cursor.moveToPosition(position - 1);
                prevNears = cursor.getInt(cursor.getColumnIndex("nears"));
            }
            // The first row gets the nearby header when its nears is negative, and the first row
            // with nears 0 after a negative row gets the normal header. For nears -2, -1, 0, 0 the
            // headers appear at positions 0 and 2; if every row has nears 0, no header is shown.
            if (position == 0 && nears < 0) {
                h.headerView.setVisibility(View.VISIBLE);
                h.headerView.setText(context.getString(R.string.nearby_cards));
            } else if(position > 0 && nears == 0 && prevNears < 0) {
                h.headerView.setVisibility(View.VISIBLE);
                h.headerView.setText(context.getString(R.string.normal_cards));
            } else {
                h.headerView.setVisibility(View.GONE);
            }

            // A description of one character or less is hidden with INVISIBLE, so the row keeps
            // its space.
            if(desc.length() > 1) {
                h.detailView.setText(desc);
                h.detailView.setVisibility(View.VISIBLE);
            } else {
                h.detailView.setVisibility(View.INVISIBLE);
            }

            // pin holds a timestamp when pinned, so any value above 0 counts as pinned.
            if (isPinned != null && isPinned > 0) {
                pin = 1;
                h.bindPin(pin, cardId);
                // Only pinned rows get a tag, so a recycled holder can keep a tag from an earlier
                // row.
                h.pinView.setTag(cardId);
                d = AppCompatResources.getDrawable(context, R.drawable.star_pin);
            } else {
                pin = 0;
                h.bindPin(pin, cardId);
                d = AppCompatResources.getDrawable(context, R.drawable.star_unpin);
            }
            DrawableCompat.setTint(d, context.getResources().getColor(R.color.accent));
            DrawableCompat.setTint(d, context.getResources().getColor(R.color.accent));
            h.pinView.setImageDrawable(d);

            h.titleView.setText(name);

            // For card_type 0 the badge priority is new, then expiring soon, then expired, and
            // only expired rows are drawn in grayscale. Every other type shows the photo view,
            // hides the unread count and never uses grayscale.
            if(cardType == 0) {
                h.photoView.setVisibility(View.GONE);
                h.badgeView.setVisibility(View.VISIBLE);
                if (isNew) {
                    h.badgeView.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(),
                        R.drawable.marker_new_card, null));
                    // Clearing the filter here stops a holder recycled from an expired row from
                    // staying grey.
                    h.thumbView.setColorFilter(0);
                } else if (expiringSoon) {
                    h.badgeView.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(),
                        R.drawable.ic_marker_expiring_card, null));
                    h.thumbView.setColorFilter(0);
                } else if (expired) {
                    h.badgeView.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(),
                        R.drawable.marker_expired_card, null));
                    h.thumbView.setColorFilter(grayscaleFilter);
                } else {
                    h.badgeView.setVisibility(View.GONE);
                    h.thumbView.setColorFilter(0);
                }

                if (unreadFeeds != null && unreadFeeds > 0) {
                    h.countView.setVisibility(View.VISIBLE);
                    // Counts above 999 are shown as "999+", so 1500 displays as "999+".
                    if(unreadFeeds > 999)
                        h.countView.setText("999+");
                    else
                        h.countView.setText(unreadFeeds.toString());
                } else {
                    h.countView.setVisibility(View.GONE);
                }
            } else {
                h.badgeView.setVisibility(View.VISIBLE);
                h.thumbView.setColorFilter(0);
                if (isNew) {
                    h.badgeView.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(),
                        R.drawable.marker_new_card, null));
                } else if (expiringSoon) {
                    h.badgeView.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(),
                        R.drawable.ic_marker_expiring_card, null));
                } else if (expired) {
                    h.badgeView.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(),
                        R.drawable.marker_expired_card, null));
                } else {
                    h.badgeView.setVisibility(View.GONE);
                }

                h.photoView.setVisibility(View.VISIBLE);
                h.countView.setVisibility(View.GONE);
            }

            // The thumbnail source depends on card_type: type 1 uses a server photo path or a
            // local source, type 2 prefers the images table, and other types build a level-image
            // URL.
            if(thumb != null && thumb.length() > 0) {
                if(cardType == 1) {
                    // A thumb with this prefix is a server path, requested from BASE_URL with the
                    // token and device uuid as query parameters.
                    if(thumb.startsWith("client/getphotocardimg")) {
                        imageLoader.loadImage(
                                ApiConfig.BASE_URL
                                        + thumb + "?token=" + token
                                        + "&uuid=" + deviceUuid,
                                h.thumbView,
                                ResourcesCompat.getDrawable(context.getResources(),
                                        R.drawable.card_thumbnail_loading, null), imageWidth, imageHeight, 2);
                    } else {
                        Bitmap bitmap = ImageSource.decodeSampled(thumbSize, thumb);
                        h.thumbView.setImageBitmap(bitmap);
                    }
                } else if(cardType == 2) {
                    // The server URL is built only when the images table has no default image URL
                    // for the card.
                    if(!loadCardImage(h.thumbView, cardId)) {
                        imageLoader.loadImage(ApiConfig.BASE_URL + thumb
                                        + "?token=" + token
                                        + "&uuid=" + deviceUuid,
                                h.thumbView,
                                ResourcesCompat.getDrawable(context.getResources(),
                                        R.drawable.card_thumbnail_loading, null), imageWidth, imageHeight, 2);
                    }
                } else {
                    // The header check left the cursor on row position - 1, so it is moved back to
                    // this row before the level and image columns are read.
                    cursor.moveToPosition(position);
                    String levelId = cursor.getString(cursor.getColumnIndex("level_id"));
                    thumb = cursor.getString(cursor.getColumnIndex("thumb_id"));
                    String imgUpdate = cursor.getString(cursor.getColumnIndex("img_update"));
                    // For example, thumb "t/9", density 2.75 and img_update "5" give BASE_URL +
                    // "t/9/2/5"; the cast truncates density to 2.
                    String uri = ApiConfig.BASE_URL + thumb + "/" + ((int) density) + "/" + imgUpdate;
                    // The level parameter is added only for a non-empty level_id other than "0".
                    if (levelId != null && !levelId.isEmpty() && !levelId.contentEquals("0")) {
                        uri += "?level=" + levelId;
                    }
                    imageLoader.loadImage(uri, h.thumbView,
                            ResourcesCompat.getDrawable(context.getResources(),
                                    R.drawable.card_thumbnail_loading, null), imageWidth, imageHeight, 2);
                }
            } else if(cardType == 1) {
                // Photo card
                if(!loadCardImage(h.thumbView, cardId)) {
                    imageLoader.loadImage(ApiConfig.BASE_URL
                                    + thumb + "?token=" + token
                                    + "&uuid=" + deviceUuid,
                            h.thumbView,
                            ResourcesCompat.getDrawable(context.getResources(),
                                    R.drawable.card_thumbnail_loading, null), imageWidth, imageHeight, 2);
                }
            } else {
                // Clears any image left from a recycled holder when there is no thumb to show.
                h.thumbView.setImageDrawable(null);
            }
        } else { // Online cards
            // For example, with onlineStartPosition 5, position 6 binds the second card of the
            // list.
            OnlineCard card = onlineCards.get(this.onlineCategoryId).get(position - onlineStartPosition);
            OnlineCardViewHolder h = (OnlineCardViewHolder)holder;
            h.position = position;
            if(itemClickListener != null) h.clickListener = itemClickListener;
            h.titleView.setText(card.name);
            h.detailView.setText(card.description);
            h.renewButton.setTag(card);
            // Only the first online row shows the section title.
            if(position == onlineStartPosition) {
                h.sectionView.setVisibility(View.VISIBLE);
                h.sectionView.setText("Add a new card");
            } else {
                h.sectionView.setVisibility(View.GONE);
            }
            // Reset on every bind because later branches may switch a recycled button to the gray
            // background.
            h.renewButton.setBackground(context.getResources().getDrawable(R.drawable.btn_item_default));
            // Status 1 and 2 show different badges, and 3 hides the badge and prefixes the title
            // with a warning sign; any other value leaves the badge as the recycled holder had it.
            switch(card.onlineStatus) {
                case 0:
                    h.badgeView.setVisibility(View.GONE);
                    break;
                case 1:
                    h.badgeView.setVisibility(View.VISIBLE);
                    h.badgeView.setImageResource(R.drawable.marker_new_card);
                    break;
                case 2:
                    h.badgeView.setVisibility(View.VISIBLE);
                    h.badgeView.setImageResource(R.drawable.marker_hot_card);
                    break;
                case 3:
                    h.badgeView.setVisibility(View.GONE);
                    h.titleView.setText("\u26a0 " + card.name);
                    break;
            }

            long now = System.currentTimeMillis() / 1000L;

            // Same 30-day window as local cards. When it applies, it replaces whatever badge
            // onlineStatus set.
            boolean expiringSoon = card.expireStatus != 0 && card.expireStatus > now && (card.expireStatus - now) < (86400*30); // One month
            if(expiringSoon) {
                h.badgeView.setVisibility(View.VISIBLE);
                h.badgeView.setImageResource(R.drawable.ic_marker_expiring_card);
            }

            // Status 0 with selfSubscribe gives a disabled gray "Full" button when the card is
            // full, otherwise the buy text for price 0 or the formatted price. Without
            // selfSubscribe the button is disabled and gray with the at-store text. Status 1 shows
            // a disabled "Waiting" button. Status 2 shows the price or buy text while expiring
            // soon, and otherwise an enabled gray button with the store_open text.
            switch(card.subscribeStatus) {
                case 0:
                    h.renewButton.setEnabled(true);
                    if(card.selfSubscribe) {
                        if(card.isFull) {
                            h.renewButton.setBackground(context.getResources().getDrawable(R.drawable.btn_item_gray));
                            h.renewButton.setEnabled(false);
                            h.renewButton.setText("Full");
                        } else {
                            if (card.price == 0) {
                                h.renewButton.setText(R.string.card_info_button_buy);
                            } else {
                                h.renewButton.setText(ContextUtils.formatCurrencyOrFree(context, card.price, "THB"));
                            }
                        }
                    } else {
                        h.renewButton.setEnabled(false);
                        h.renewButton.setBackground(context.getResources().getDrawable(R.drawable.btn_item_gray));
                        h.renewButton.setText(R.string.card_info_button_atstore);
                    }
                    break;
                case 1:
                    // Waiting
                    h.renewButton.setText("Waiting");
                    h.renewButton.setEnabled(false);
                    break;
                case 2:
                    if(expiringSoon) {
                        h.renewButton.setEnabled(true);
                        if (card.price == 0) {
                            h.renewButton.setText(R.string.card_info_button_buy);
                        } else {
                            h.renewButton.setText(ContextUtils.formatCurrencyOrFree(context, card.price, "THB"));
                        }
                    } else {
                        h.renewButton.setBackground(context.getResources().getDrawable(R.drawable.btn_item_gray));
                        h.renewButton.setEnabled(true);
                        h.renewButton.setText(context.getString(R.string.store_open));
                    }
                    break;
            }

            // Swaps the first-found "/full" segment and every other occurrence for "/crop" to
            // request the cropped icon.
            String iconurl = card.iconurl.replace("/full", "/crop");
            imageLoader.loadImage(ApiConfig.BASE_URL + iconurl + "?token=" + token
                    + "&uuid=" + deviceUuid, h.imageView,
                    context.getResources().getDrawable(R.drawable.card_thumbnail_loading), 0, 0, 2);

            // When the last row is bound and the card's order is not -1, the next page, order + 1,
            // is requested. Calling getItemCount here also recomputes showingOnline and
            // onlineStartPosition.
            if(position == (getItemCount() - 1) && card.order != -1) {
                if(pageListener != null)
                    ((CardlistFragment)pageListener).loadCardsIfPresent(card.order + 1, onlineCategoryId);
            }
        }
    }

    @NonNull
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        final View itemView;
        // View type 0 uses the local card layout; any other type uses the online layout.
        if (viewType == 0) {
            itemView = inflater.inflate(R.layout.item_cards, viewGroup, false);
            return new CardViewHolder(itemView);
        } else {
            itemView = inflater.inflate(R.layout.item_online_cards, viewGroup, false);
            return new OnlineCardViewHolder(itemView);
        }
    }

    /**
     * Replaces the whole list for categoryId; the list is shown only when categoryId equals
     * onlineCategoryId.
     */
    public final void putOnlineCards(String categoryId, List<OnlineCard> cards) {
        onlineCards.put(categoryId, cards);
        notifyDataSetChanged();
    }

    /**
     * Appends only when order is exactly one more than the last stored card's order, so repeated
     * or out-of-order pages are ignored. A page of fewer than 10 cards has its last card's order
     * set to -1, which stops onBindViewHolder from asking for more. For example, with a last order
     * of 3, a page with order 4 is appended.
     */
    public final void appendOnlineCards(String categoryId, List<OnlineCard> cards, int order) {
        List<OnlineCard> channelCards = onlineCards.get(categoryId);
        if((channelCards.get(channelCards.size() - 1).order + 1) == order) {
            if(cards.size() < 10) cards.get(cards.size() - 1).order = -1;
            channelCards.addAll(cards);
        }
        notifyDataSetChanged();
    }
}
