/*
 * Builds the menu tiles for one card and binds them into a RecyclerView. The constructor reads the
 * card's menu_config JSON array from CardProvider. It maps each entry's icon type to a built-in
 * label and drawable, or to a custom label and image URL. Some types are gated on per-card flag
 * columns through isFlagEnabled, and feed and helpdesk items get unread counts for their badges;
 * the items are then sorted by config index. MenuViewHolder draws an item's label, badge and icon
 * and hands clicks to the listener given to the constructor. All provider reads happen once, at
 * construction, so later changes to the card row show only in a new adapter.
 */
package app.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.HomeFeedFragment;
import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.Glide;
import com.synera.cards.client.R;
import com.synera.cards.client.providers.CardProvider;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CardMenuAdapter extends RecyclerView.Adapter {
    /**
     * Menu entries in display order. It holds MenuItem2 objects only, since onBindViewHolder casts
     * each element to that type.
     */
    private ArrayList items;
    private String cardId;
    private Context context;
    private MenuActionListener listener;
    private LayoutInflater inflater;
    /**
     * Parsed menu_config. It stays null when the column is missing, empty or not a valid JSON
     * array, and then no items are built at all, not even the notes entry.
     */
    JSONArray menuConfig;
    /**
     * Built-in icons, indexed in step with labelResIds: index i of both arrays describes the same
     * menu type, so the two arrays must keep the same length and order.
     */
    int[] iconResIds = {
            R.drawable.ic_point_color, //POINT
            R.drawable.ic_coupon_color,//COUPON
            R.drawable.ic_credit_color, //CREDIT
            R.drawable.ic_feed_color, //FEED
            R.drawable.ic_order_color, //ORDER
            R.drawable.ic_helpdesk_color, //HELPDESK,
            R.drawable.ic_note, //NOTE,
            R.drawable.ic_info_color, //INFORMATION
            R.drawable.ic_icon_web, //WEB
            R.drawable.ic_facebook, //FACEBOOK
            R.drawable.ic_line, //LINE
            R.drawable.ic_instagram, //INSTRAGRAM
            R.drawable.ic_twitter, //TWITTER
            R.drawable.ic_wechat, //WECHAT
            R.drawable.ic_youtube, //YOUTUBE
            R.drawable.ic_menu, //MENU
            R.drawable.ic_icon_booking, //BOOKING
    };

    /**
     * Labels matching iconResIds index for index. Index 6 is the notes entry, which is added
     * outside the JSON loop rather than from a config entry.
     */
    private int[] labelResIds = {
            R.string.tab_point,
            R.string.tab_coupons,
            R.string.tab_credit,
            R.string.tab_feed,
            R.string.tab_order,
            R.string.tab_helpdesk,
            R.string.tab_notes,
            R.string.tab_info,
            R.string.tab_web,
            R.string.tab_facebook,
            R.string.tab_line,
            R.string.tab_instragram,
            R.string.tab_twitter,
            R.string.tab_wechat,
            R.string.tab_youtube,
            R.string.tab_menu,
            R.string.tab_booking
    };
    private ContentResolver resolver;

    public CardMenuAdapter(String cardId, Context context, MenuActionListener listener) {
        this.cardId = cardId;

        resolver = context.getContentResolver();
        this.context = context;
        inflater = LayoutInflater.from(context);
        // Only the menu_config column of this card's row is read. The sort order carries "limit
        // 1", so at most one row comes back. LIKE matches the id exactly unless the id holds % or
        // _ wildcards.
        Cursor cursor = resolver.query(CardProvider.CARDS_URI, new String[]{"menu_config"},"card_id LIKE ?",
                new String[]{cardId}, "card_id asc limit 1");

        if (cursor!=null) {
            // Only the first row is used; a missing row leaves menuConfig null.
            if(cursor.moveToNext()){
                String menu_config = cursor.getString(0);

                if (menu_config != null && !menu_config.isEmpty()) {
                    try {
                        menuConfig = new JSONArray(menu_config);
                    } catch (JSONException e) {
                        // A malformed array is only logged, leaving menuConfig null and the
                        // adapter empty.
                        e.printStackTrace();
                    }
                }
            }
            cursor.close();
        }

        this.items = new ArrayList<MenuItem2>();
        if(menuConfig != null) {
            for (int i = 0; i < menuConfig.length(); ++i) {
                try {
                    MenuItem2 menuItem = null;
                    // The name, icon and uri keys are required. getString throws when one is
                    // missing, the catch at the end of the loop logs it, and only that entry is
                    // skipped while later entries still load.
                    JSONObject item = menuConfig.getJSONObject(i);
                    String menuId = item.getString("name");
                    String icon = item.getString("icon");
                    String uri = item.getString("uri");
                    String iconImg = null;
                    if (item.has("icon_img")) {
                        iconImg = item.getString("icon_img");
                    }
                    // The text "null" is treated as no uri, so the override after the type chain
                    // leaves the item's uri unset.
                    if (uri.contentEquals("null")) uri = null;

                    // Point, coupon, credits and shop types appear only when the matching has_*
                    // column is 1 on an online card. Otherwise the type matches no later test and
                    // falls to the final else, where it becomes a web entry.
                    if (icon.contentEquals("point") && isFlagEnabled("has_point")) {
                        menuItem = new MenuItem2(labelResIds[0], iconResIds[0], i, 0);
                    } else if (icon.contentEquals("coupon") && isFlagEnabled("has_coupon")) {
                        menuItem = new MenuItem2(labelResIds[1], iconResIds[1], i, 0);
                    } else if (icon.contentEquals("credits") && isFlagEnabled("has_credits")) {
                        menuItem = new MenuItem2(labelResIds[2], iconResIds[2], i, 0);
                    } else if (icon.contentEquals("update")) {
                        // The feed badge is the card's unread_app_feeds value; it is 0 when the
                        // row or cursor is missing.
                        Cursor updateCursor = resolver.query(CardProvider.CARDS_URI,
                                new String[]{"unread_app_feeds"}, "card_id LIKE ?",
                                new String[]{cardId}, "card_id asc limit 1");

                        int updateCount = 0;
                        if (updateCursor !=null) {
                            if (updateCursor.moveToNext()) {
                                updateCount = updateCursor.getInt(0);
                            }
                            updateCursor.close();
                        }
                        menuItem = new MenuItem2(labelResIds[3], iconResIds[3], i,updateCount);
                    } else if (icon.contentEquals("shop") && isFlagEnabled("has_shop")) {
                        menuItem = new MenuItem2(labelResIds[4], iconResIds[4], i,
                                0);
                    } else if (icon.contentEquals("helpdesk")) {
                        // With the flag set, the helpdesk badge comes from unread_app_helpdesk,
                        // read the same way as the feed count.
                        boolean hasHelpDesk = isFlagEnabled("has_helpdesk") == true;
                        if (hasHelpDesk) {
                            Cursor updateCursor = resolver.query(CardProvider.CARDS_URI,
                                    new String[]{"unread_app_helpdesk"}, "card_id LIKE ?",
                                    new String[]{cardId}, "card_id asc limit 1");

                            int updateCount = 0;
                            if (updateCursor !=null) {
                                if (updateCursor.moveToNext()) {
                                    updateCount = updateCursor.getInt(0);
                                }
                                updateCursor.close();
                            }
                            menuItem = new MenuItem2(labelResIds[5], iconResIds[5],
                                    i,updateCount);
                        } else {
                            // without a helpdesk the entry is shown as a web link
                            menuItem = new MenuItem2(labelResIds[8], iconResIds[8], i,
                                    0);
                        }
                    } else if (icon.contentEquals("info") && cardId.startsWith("OL")) {
                        menuItem = new MenuItem2(labelResIds[7], iconResIds[7], i,
                                0);
                    } else if (icon.contentEquals("website")) {
                        menuItem = new MenuItem2(labelResIds[8], iconResIds[8], i,
                                0);
                    } else if (icon.contentEquals("facebook")) {
                        menuItem = new MenuItem2(labelResIds[9], iconResIds[9], i,
                                0);
                    } else if (icon.contentEquals("line")) {
                        menuItem = new MenuItem2(labelResIds[10], iconResIds[10], i,
                                0);
                    } else if (icon.contentEquals("instagram")) {
                        menuItem = new MenuItem2(labelResIds[11], iconResIds[11], i,
                                0);
                    } else if (icon.contentEquals("twitter")) {
                        menuItem = new MenuItem2(labelResIds[12], iconResIds[12], i,
                                0);
                    } else if (icon.contentEquals("wechat")) {
                        menuItem = new MenuItem2(labelResIds[13], iconResIds[13], i,
                                0);
                    } else if (icon.contentEquals("youtube")) {
                        menuItem = new MenuItem2(labelResIds[14], iconResIds[14], i,
                                0);
                    } else if (icon.contentEquals("menu")) {
                        menuItem = new MenuItem2(labelResIds[15], iconResIds[15], i,
                                0);
                    } else if (icon.contentEquals("booking")) {
                        menuItem = new MenuItem2(labelResIds[16], iconResIds[16], i,
                                0);
                    } else if (icon.contentEquals("custom")) {
                        // Custom entries use the config name and icon_img URL, leaving labelRes
                        // and iconRes at 0 so that bind uses the text label and the web icon
                        // fallback.
                        menuItem = new  MenuItem2(i,menuId, uri,iconImg);
                    } else {
                        // Unknown icon types, and gated types whose test failed, all become web
                        // entries.
                        menuItem = new MenuItem2(labelResIds[8], iconResIds[8], i,
                                0);
                    }

                    // Config values override the built-in ones: a non-empty uri replaces the
                    // item's uri, and a non-empty name becomes the label, which bind shows instead
                    // of labelRes. For example, {name:"Rewards", icon:"point"} on a card without
                    // has_point becomes a web icon labelled Rewards.
                    if (uri != null && !uri.isEmpty()) {
                        menuItem.uri = uri;
                    }
                    if (menuId !=null && !menuId.isEmpty())
                        menuItem.label = menuId;
                    this.items.add(menuItem);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // cards that are not online get a notes entry
            if(!cardId.startsWith("OL"))
                items.add(new MenuItem2(labelResIds[6], iconResIds[6], 6,
                        0));

            // Items are sorted by config index. The notes entry has position 6, and
            // Collections.sort is stable, so with nine config entries notes lands after entries 0
            // to 6 and before entry 7.
            Collections.sort(this.items, new PositionComparator());
            notifyDataSetChanged();
        }
        // The listener is stored even when no items were built.
        this.listener = listener;
    }

    /**
     * Reads the column named by flag from this card's row. It returns true only for a card id
     * starting with "OL" whose value is exactly 1. Any other card skips the query and gets false,
     * so gated menu types never show for it.
     */
    protected final boolean isFlagEnabled(String flag) {
        boolean flagCard = false;
        int flagId = 0;
        Cursor cursor = null;

        if(cardId.startsWith("OL"))
            cursor = resolver.query(CardProvider.CARDS_URI, new String[]{flag},"card_id LIKE ?",
                    new String[]{cardId}, "card_id asc limit 1");

        if(cursor !=null) {
            if (cursor.moveToNext()) {
                flagId = cursor.getInt(0);

                if (cardId.startsWith("OL") && flagId == 1)
                    flagCard = true;
            }
            cursor.close();
        }
        return flagCard;
    }

    @Override
    public final int getItemCount() {
        // Items are never null after construction, so the null check only guards against that
        // case.
        return items !=null ? this.items.size() : 0;
    }

    @Override
    public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        // Both casts rely on onCreateViewHolder and the items list holding only these types.
        MenuViewHolder menuViewHolder = (MenuViewHolder) viewHolder;
        MenuItem2 item = (MenuItem2) this.items.get(position);
        menuViewHolder.bind(item);
        // The listener is set again on every bind because holders are recycled between positions.
        menuViewHolder.setListener(this.listener);
    }

    @NonNull
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // Every row uses the same layout; there is only one view type.
        View view = this.inflater.inflate(R.layout.item_home_menu ,
                viewGroup, false);
        return new MenuViewHolder(view);
    }

    /**
     * Receives the MenuItem2 of a tapped row from MenuViewHolder.onClick.
     */
    public interface MenuActionListener {
        void openItem(MenuItem2 item);
    }

    /**
     * One tile in one of two forms: a built-in item set by labelRes and iconRes, or a custom item
     * set by label and iconUrl. A non-empty label always takes precedence when it is displayed.
     */
    public final class MenuItem2 {
        /**
         * Unread count; 0 or less hides the badge, and above 999 it shows as "999+".
         */
        public int badgeCount;
        @DrawableRes
        public int iconRes;
        /**
         * Image URL of a custom item; when non-null, bind loads it with Glide instead of using
         * iconRes.
         */
        public String iconUrl;
        public String label;

        @StringRes
        public int labelRes;
        /**
         * Index of the entry in menu_config, used only as the sort key.
         */
        public int position;
        public String uri;

        /**
         * Custom item: the badge is 0, and labelRes and iconRes stay 0.
         */
        public MenuItem2(int position, String customName, String uri, String iconImg) {
            this.position = position;
            this.badgeCount = 0;
            this.label=customName;
            Log.d("customName",label);
            this.uri = uri;
            this.iconUrl = iconImg;

        }
        /**
         * Built-in item: label and uri are left null unless the constructor's override sets them
         * from the config.
         */
        public MenuItem2(@StringRes int labelRes, @DrawableRes int iconRes, int position, int badge) {
            this.labelRes = labelRes;
            this.iconRes = iconRes;
            this.position = position;
            this.badgeCount = badge;
        }
    }

    /**
     * Holds one row's views and the item last bound to it. The whole row is the click target.
     */
    final class MenuViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView badge;
        private ImageView icon;
        private MenuItem2 item;
        private TextView label;
        private MenuActionListener listener;

        public MenuViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            view.getResources().getString(R.string.default_app_id);
            this.icon = (ImageView) view.findViewById(androidx.media.R.id.icon);
            this.label = (TextView) view.findViewById(R.id.label);
            this.badge = (TextView) view.findViewById(R.id.badge_menu);
        }

        public final void setListener(MenuActionListener menuActionListener) {
            this.listener = menuActionListener;
        }

        /**
         * The text label wins over labelRes, so a config name replaces the built-in string.
         */
        public final void bind(MenuItem2 menuItem) {
            this.item = menuItem;
            String labelText = menuItem.label;
            if (labelText !=null && !labelText.isEmpty()) {
                label.setText(menuItem.label);
            } else {
                this.label.setText(menuItem.labelRes);
            }
            // A count of 0 or less hides the badge entirely rather than showing "0".
            if (menuItem.badgeCount <= 0) {
                this.badge.setVisibility(View.GONE);
            } else {
                badge.setVisibility(View.VISIBLE);
                // Example: 1500 is shown as "999+", and 42 is shown as "42".
                if (menuItem.badgeCount > 999) {
                    badge.setText("999+");
                } else {
                    badge.setText(String.valueOf(menuItem.badgeCount));
                }
            }
            // The tinted web icon serves as the placeholder while Glide loads the custom image,
            // using the adapter's context.
            if (menuItem.iconUrl != null) {
                Drawable drawable = ResourcesCompat.getDrawable(this.icon.getResources(), R.drawable.ic_icon_web, null);
                DrawableCompat.setTint(drawable, this.icon.getResources().getColor(R.color.accent));
                DrawableCompat.setTint(drawable, this.icon.getResources().getColor(R.color.accent));
                RequestOptions options = new RequestOptions();
                options = options.placeholder(drawable);
                Glide.with(context).load(menuItem.iconUrl).apply(options).into(icon);
            } else {
                // An iconRes of 0, meaning a custom item without icon_img, falls back to the web
                // icon. Either way the drawable is tinted with the accent colour.
                Drawable drawable = ResourcesCompat.getDrawable(this.icon.getResources(), menuItem.iconRes != 0 ? menuItem.iconRes : R.drawable.ic_icon_web, null);
                DrawableCompat.setTint(drawable, this.icon.getResources().getColor(R.color.accent));
                DrawableCompat.setTint(drawable, this.icon.getResources().getColor(R.color.accent));
                this.icon.setImageDrawable(drawable);
            }
        }

        @Override
        public final void onClick(View v) {
            // Clicks are ignored until a listener is set. Whether or not the item has a uri, the
            // listener is cast to HomeFeedFragment and its openItem receives the bound item, so
            // the listener must be a HomeFeedFragment.
            if (this.listener != null) {
                if (this.item.uri != null && !this.item.uri.isEmpty()) {
                    HomeFeedFragment homeFeedFragment = (HomeFeedFragment) this.listener;
                    homeFeedFragment.openItem(this.item);

                } else {
                    HomeFeedFragment homeFeedFragment = (HomeFeedFragment) this.listener;

                    homeFeedFragment.openItem(this.item);
                }
            }
        }
    }
}
