/*
 * Supplies the rows of a card filter spinner: three fixed rows whose titles carry card counts,
 * then one row per category from CardProvider. The constructor runs the category query and three
 * count queries. It keeps the category cursor open, so each category row is read by moving that
 * cursor to position - 3. refresh closes the cursor, repeats all four queries and notifies the
 * spinner. getView draws the closed spinner's plain title. getDropDownView adds the counts, the
 * optional header above row 0 and a mark on the row given to setSelectedPosition.
 */
package app.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.synera.cards.client.R;
import com.synera.cards.client.providers.CardProvider;

/**
 * Spinner of card filters. Positions 0, 1 and 2 are the fixed all, online and hidden rows, and
 * each position from 3 on is category row position - 3.
 */
public final class CardNavigationAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    /**
     * Number of cards counted as shown. Like onlineCount and hiddenCount, it is recomputed only in
     * the constructor and in refresh.
     */
    public int allCount;
    Context context;
    /**
     * Category rows, with the display name in column 0. Every read moves this one cursor, so
     * getItem, getView, getDropDownView and getCategory share its position.
     */
    Cursor cursor;
    public int hiddenCount;
    /**
     * Row drawn highlighted in the dropdown; it starts at row 0.
     */
    private int selectedPosition = 0;
    /**
     * Text shown above row 0 in the dropdown when it is non-empty.
     */
    private String header;
    public int onlineCount;

    final class DropdownViewHolder {
        TextView headerView;
        ImageView selectedIcon;
        TextView titleView;
    }


    final class SpinnerHeaderHolder {
        TextView subtitle;
    }

    public CardNavigationAdapter(Context context, String header) {
        this.allCount = 0;
        this.onlineCount = 0;
        this.hiddenCount = 0;
        this.context = context;
        this.header = header;
        ContentResolver resolver = context.getContentResolver();
        this.cursor = queryCategories();
        // Under these filters a card counts as shown when mhide is 1, or when mhide is 0 and hide
        // is 0.
        Cursor all = resolver.query(CardProvider.CARDS_URI, new String[]{ "card_id"},
                "(hide = 0 and mhide=0) or mhide=1", null, null);
        this.allCount = all.getCount();
        all.close();


        // Online cards are the shown cards whose id starts with OL.
        Cursor online = resolver.query(CardProvider.CARDS_URI, new String[]{ "card_id"},
                "card_id like 'OL%' and ((hide = 0 and mhide =0) or mhide=1)", null, null);
        this.onlineCount = online.getCount();
        online.close();

        // Hidden is the mirror of shown: mhide is 2, or mhide is 0 and hide is 1.
        Cursor hidden = resolver.query(CardProvider.CARDS_URI, new String[]{ "card_id"},
                "(hide = 1 and mhide = 0) or mhide=2", null, null);
        this.hiddenCount = hidden.getCount();
        hidden.close();

        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private Cursor queryCategories() {
        ContentResolver resolver = this.context.getContentResolver();
        // A Thai locale is detected by the ISO 639-2 code "tha" and selects the name_th column.
        boolean isThai = context.getResources().getConfiguration().locale.getISO3Language().contentEquals("tha");
        Cursor categories;
        if (isThai) {
            // Only categories with at least one card are listed. Both branches order by the name
            // column, even when name_th is the one displayed.
            categories = resolver.query(CardProvider.CATEGORIES_URI, new String[]{"name_th",
                            "numcard", "cat_id"},
                    "numcard > 0", null, "name");
        } else {
            categories = resolver.query(CardProvider.CATEGORIES_URI, new String[]{"name",
                            "numcard", "cat_id"},
                    "numcard > 0", null, "name");
        }
        return categories;
    }

    public final String getCategory(int position) {
        // Fixed rows map to the keys "all", "online" and "hide". Other rows give cat_id, for
        // example position 5 reads cursor row 2.
        if (position == 0) {
            return "all";
        }
        if (position == 1) {
            return "online";
        }
        if (position == 2) {
            return "hide";
        }
        this.cursor.moveToPosition(position - 3);
        Cursor cursor = this.cursor;
        return cursor.getString(cursor.getColumnIndex("cat_id"));
    }

    public final void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }
    /**
     * Nothing happens, and the counts stay as they were, when there is no cursor. The old cursor
     * is closed before it is replaced.
     */
    public final void refresh() {
        Cursor cursor = this.cursor;
        if (cursor != null) {
            cursor.close();
            ContentResolver resolver = this.context.getContentResolver();
            this.cursor = queryCategories();
            Cursor all = resolver.query(CardProvider.CARDS_URI, new String[]{ "card_id"},
                    "(hide = 0 and mhide=0) or mhide=1", null, null);
            this.allCount = all.getCount();
            all.close();

            Cursor online = resolver.query(CardProvider.CARDS_URI, new String[]{ "card_id"},
                    "card_id like 'OL%' and ((hide = 0 and mhide =0) or mhide=1)", null, null);
            this.onlineCount = online.getCount();
            online.close();


            Cursor hidden = resolver.query(CardProvider.CARDS_URI, new String[]{ "card_id"},
                    "(hide = 1 and mhide = 0) or mhide=2", null, null);
            this.hiddenCount = hidden.getCount();
            hidden.close();
            notifyDataSetChanged();
        }
    }

    @Override
    public final int getCount() {
        Cursor cursor = this.cursor;
        // Three fixed rows plus one per category; with no cursor, only the fixed rows appear.
        return cursor == null ? 3 : cursor.getCount()+3;
    }

    @Override
    public final View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
        View itemView;
        DropdownViewHolder dropdownViewHolder;
        // A recycled row keeps its holder in the view tag, so the findViewById calls run only for
        // new rows.
        if (convertView == null) {
            itemView = this.inflater.inflate(R.layout.list_navigation_item_layout, parent, false);
            dropdownViewHolder = new DropdownViewHolder();
            dropdownViewHolder.headerView = itemView.findViewById(R.id.userheader);
            dropdownViewHolder.titleView = itemView.findViewById(R.id.list_navigation_item_title);
            dropdownViewHolder.selectedIcon = itemView.findViewById(R.id.list_navigation_selected);
            itemView.setTag(dropdownViewHolder);
        } else {
            itemView = convertView;
            dropdownViewHolder = (DropdownViewHolder) convertView.getTag();
        }

        if (position == 0) {
            // The count is appended only when it is non-zero, for example "All cards (12)".
            if(allCount==0)
                dropdownViewHolder.titleView.setText(R.string.all_cards);
            else
                dropdownViewHolder.titleView.setText(context.getResources().getString(R.string.all_cards) + " (" + this.allCount + ")");

            // The header is shown on row 0 only; every other row hides it, because recycled rows
            // may carry it over.
            if (this.header != null && this.header.length() > 0) {
                dropdownViewHolder.headerView.setVisibility(View.VISIBLE);
                dropdownViewHolder.headerView.setText(this.header);
            } else {
                dropdownViewHolder.headerView.setVisibility(View.GONE);
            }
        } else if (position == 1) {
            if(onlineCount==0)
                dropdownViewHolder.titleView.setText(context.getString(R.string.card_online_cat));
            else
                dropdownViewHolder.titleView.setText(context.getString(R.string.card_online_cat) + " (" + this.onlineCount + ")");
            dropdownViewHolder.headerView.setVisibility(View.GONE);
        } else if (position == 2) {
            if(hiddenCount==0)
                dropdownViewHolder.titleView.setText(context.getString(R.string.hidden_cards));
            else
                dropdownViewHolder.titleView.setText(context.getString(R.string.hidden_cards)+" ("+this.hiddenCount+")");
            dropdownViewHolder.headerView.setVisibility(View.GONE);
        }else {
            dropdownViewHolder.headerView.setVisibility(View.GONE);
            // Category titles get an upper-case first letter and their numcard count. Since the
            // query keeps only numcard > 0, a category "shoes" with 4 cards reads "Shoes (4)".
            this.cursor.moveToPosition(position - 3);
            int count = cursor.getInt(this.cursor.getColumnIndex("numcard"));
            String name = this.cursor.getString(0);
            if (count ==0) {
                dropdownViewHolder.titleView.setText(Character.toUpperCase(name.charAt(0))+ name.substring(1));

            }else
                dropdownViewHolder.titleView.setText(Character.toUpperCase(name.charAt(0)) + name.substring(1)+" ("+count+")");
        }


        // The selected row gets orange text and a visible check. Other rows use INVISIBLE so the
        // icon still holds its space.
        if (position == this.selectedPosition) {
            dropdownViewHolder.titleView.setTextColor(Color.argb(255, 244, 100, 37));
            dropdownViewHolder.selectedIcon.setVisibility(View.VISIBLE);
        } else {
            dropdownViewHolder.titleView.setTextColor(Color.BLACK);
            dropdownViewHolder.selectedIcon.setVisibility(View.INVISIBLE);
        }
        return itemView;
    }

    @Override
    public final Object getItem(int position) {
        if (position == 0) {
            return this.context.getResources().getString(R.string.all_cards);
        }
        if (position == 1) {
            return this.context.getString(R.string.card_online_cat);
        }

        if (position == 2) {
            return this.context.getString(R.string.hidden_cards);
        }
        this.cursor.moveToPosition(position - 3);
        return this.cursor.getString(0);
    }

    @Override
    public final long getItemId(int position) {
        // The id is just the position, so ids change when categories are added or removed.
        return position;
    }

    @Override
    public final int getItemViewType(int position) {
        // Only one view type is used.
        return 0;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View itemView;
        SpinnerHeaderHolder spinnerHeaderHolder;
        if (convertView == null) {
            itemView = this.inflater.inflate(R.layout.spinner_header, parent, false);
            spinnerHeaderHolder = new SpinnerHeaderHolder();
            spinnerHeaderHolder.subtitle = itemView.findViewById(R.id.subtitle);
            itemView.setTag(spinnerHeaderHolder);
        } else {
            itemView = convertView;
            spinnerHeaderHolder = (SpinnerHeaderHolder) convertView.getTag();
        }

        if (position == 0) {
            spinnerHeaderHolder.subtitle.setText(R.string.all_cards);
        } else if (position == 1) {
            spinnerHeaderHolder.subtitle.setText(this.context.getString(R.string.card_online_cat));
        }else if(position == 2){
            spinnerHeaderHolder.subtitle.setText(this.context.getString(R.string.hidden_cards));
        }
        else {
                this.cursor.moveToPosition(position - 3);
                String name = this.cursor.getString(0);
                String title = name.substring(0, 1).toUpperCase() + name.substring(1);
                spinnerHeaderHolder.subtitle.setText(title);


        }
        return itemView;
    }
}
