/*
 * Supplies card category rows to a Spinner from one cursor over the categories content provider,
 * sorted by name. Every method moves that shared cursor to the row it needs before reading, so
 * none can count on a position left by another. Column 0 is the English name, cat_id identifies a
 * category, and name_th holds the Thai name. With showHeader set, the closed view and the dropdown
 * gain an all-cards row at position 0 and cursor rows shift down by one. Otherwise buildTextView
 * draws plain text rows from the platform spinner layouts.
 */
package app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.synera.cards.client.R;
import com.synera.cards.client.providers.CardProvider;

public final class CardSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
    Context context;
    Cursor cursor;
    private final LayoutInflater inflater;
    boolean showHeader;

    public CardSpinnerAdapter(Context context) {
        this.context = context;
        // The projection order matters: index 0 is read as the name throughout this adapter.
        this.cursor = context.getContentResolver().query(CardProvider.CATEGORIES_URI,
                new String[]{"name", "numcard", "cat_id", "name_th"},
                null, null, "name");

        // This string is the same service as Context.LAYOUT_INFLATER_SERVICE.
        this.inflater = (LayoutInflater) context.getSystemService("layout_inflater");
        this.showHeader = false;
    }

    /**
     * Reads the cursor row directly, with no header offset.
     */
    public final String getCategoryId(int position) {
        this.cursor.moveToPosition(position);
        return this.cursor.getString(this.cursor.getColumnIndex("cat_id"));
    }

    // Falls back to position 7 when the category is not found
    public final int findCategoryPosition(String categoryId) {
        // Position counts the rows stepped past until cat_id matches the parsed id. With ids 3, 5
        // and 9 and categoryId "5", the loop stops at 1. With "4" it runs off the end at 3, which
        // equals the count, so 7 is returned. A non-numeric id makes Integer.valueOf throw.
        int position = 0;
        if (categoryId == null || !this.cursor.moveToFirst()) return 7;
        // The Integer is unboxed for comparison with the int, so ids are compared by value.
        while (this.cursor.getInt(this.cursor.getColumnIndex("cat_id")) != Integer.valueOf(categoryId)) {
            position++;
            if (!this.cursor.moveToNext()) {
                break;
            }
        }
        return position >= cursor.getCount() ? 7 : position;
    }

    public final int getCount() {
        // The header adds one row to the cursor count; a null cursor counts as zero rows.
        if (this.showHeader) {
            return 1 + (cursor != null ? cursor.getCount() : 0);
        }
        return cursor != null ? cursor.getCount() : 0;
    }

    public final View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (this.showHeader) {
            DropDownHolder holder;
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.list_navigation_item_layout, parent, false);
                holder = new DropDownHolder();
                holder.headerView = convertView.findViewById(R.id.userheader);
                holder.titleView = convertView.findViewById(R.id.list_navigation_item_title);
                holder.selectedView = convertView.findViewById(R.id.list_navigation_selected);
                convertView.setTag(holder);
            } else {
                holder = (DropDownHolder) convertView.getTag();
            }

            if (this.showHeader) {
                // Position 0 is the all-cards header. Other rows read cursor row position - 1 and
                // show the name with its first letter uppercased.
                if (position == 0) {
                    this.cursor.getString(0);
                    holder.titleView.setText(this.context.getString(R.string.all_cards));
                } else {
                    this.cursor.moveToPosition(position - 1);
                    String name = this.cursor.getString(0);
                    holder.titleView.setText(Character.toUpperCase(name.charAt(0)) + name.substring(1));
                }
            } else {
                this.cursor.moveToPosition(position);
                String name = this.cursor.getString(0);
                holder.titleView.setText(Character.toUpperCase(name.charAt(0)) + name.substring(1));
            }

            // The header and the selection marker are hidden in every dropdown row.
            holder.headerView.setVisibility(View.GONE);
            holder.selectedView.setVisibility(View.INVISIBLE);
        } else {
            convertView = buildTextView(parent, convertView, position, android.R.layout.simple_spinner_dropdown_item);
        }
        return convertView;
    }

    final class DropDownHolder {
        TextView headerView;
        TextView titleView;
        ImageView selectedView;
    }

    /**
     * Returns the English name at the raw cursor position.
     */
    public final Object getItem(int position) {
        this.cursor.moveToPosition(position);
        return this.cursor.getString(this.cursor.getColumnIndex("name"));
    }

    public final long getItemId(int position) {
        return position;
    }

    public final int getItemViewType(int position) {
        return 0;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        SpinnerHeaderHolder holder;

        if (!this.showHeader) {
            convertView = buildTextView(parent, convertView, position, android.R.layout.simple_spinner_item);
        } else {
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.spinner_header, parent, false);
                holder = new SpinnerHeaderHolder();
                holder.titleView = convertView.findViewById(androidx.media.R.id.title);
                holder.subtitleView = convertView.findViewById(R.id.subtitle);
                convertView.setTag(holder);
            } else {
                holder = (SpinnerHeaderHolder) convertView.getTag();
            }

            if (this.showHeader) {
                // The subtitle carries the category name or all-cards, and the title is fixed to
                // the add-action string.
                if (position == 0) {
                    holder.subtitleView.setText(this.context.getString(R.string.all_cards));
                } else {
                    this.cursor.moveToPosition(position - 1);
                    holder.subtitleView.setText(Character.toUpperCase(this.cursor.getString(0).charAt(0)) + this.cursor.getString(0).substring(1));
                }
            } else {
                this.cursor.moveToPosition(position);
                holder.subtitleView.setText(Character.toUpperCase(this.cursor.getString(0).charAt(0)) + this.cursor.getString(0).substring(1));
            }

            holder.titleView.setText(this.context.getString(R.string.action_add));
        }
        return convertView;
    }

    final class SpinnerHeaderHolder {
        TextView titleView;
        TextView subtitleView;
    }

    private TextView buildTextView(ViewGroup parent, View convertView, int position, int layoutResId) {
        TextView view;
        // The cursor moves before the view branch, so the read below uses this row whether the
        // view is new or recycled.
        this.cursor.moveToPosition(position);
        if (convertView == null) {
            view = (TextView) this.inflater.inflate(layoutResId, parent, false);
            // Styling is applied only to new views, and recycled views keep it.
            view.setGravity(Gravity.CENTER_VERTICAL);
            view.setTextAppearance(this.context, android.R.style.TextAppearance_Small);
            view.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        } else {
            view = (TextView) convertView;
        }

        String name;
        // The Thai column is used when the language resource equals TH; otherwise the English name
        // is uppercased.
        if (this.context.getResources().getString(R.string.language).contentEquals("TH")) {
            name = this.cursor.getString(this.cursor.getColumnIndex("name_th"));
        } else {
            name = this.cursor.getString(this.cursor.getColumnIndex("name")).toUpperCase();
        }
        view.setText(name);
        return view;
    }
}
