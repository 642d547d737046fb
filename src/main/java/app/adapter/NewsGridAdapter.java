/*
 * Builds a grid of news tiles in a BaseAdapter where each list item is one horizontal row of
 * tiles. The constructor reads every news entry from the provider into Record objects, marking
 * "full" entries as two columns wide and the rest as one. It then packs them into rows against the
 * column count from resources. Rows that fill every column go to completeRows, and the rest stay
 * in partialRows. getView shows complete rows first, then partial ones, and a tap on a tile opens
 * a web link or a card screen depending on the link's prefix.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.config.ApiConfig;
import app.util.ImageLoader;
import app.util.Record;

import com.synera.cards.client.CardHomeActivity;
import com.synera.cards.client.InformationActivity;
import com.synera.cards.client.R;
import com.synera.cards.client.providers.CardProvider;

import java.util.ArrayList;

public final class NewsGridAdapter  extends BaseAdapter {
    Context context;
    Record[] items;
    ImageLoader imageLoader;
    LayoutInflater inflater;
    ArrayList<ArrayList<Record>> partialRows;
    ArrayList<ArrayList<Record>> completeRows;
    int imageSize;
    int columns;

    public NewsGridAdapter(Context ctx) {
        context = ctx;
        imageSize = (int) (156 * context.getResources().getDisplayMetrics().density); // 156dp to px
        Resources res = context.getResources();
        columns = res.getInteger(R.integer.news_column);
        this.inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        // This replaces the dp-based value and is the size used: a one-column tile is the screen
        // width divided by columns. A 1080 px screen with 3 columns gives 360 px squares, and a
        // full tile 720 by 360.
        imageSize = (int) ((float) context.getResources().getDisplayMetrics().widthPixels / columns);

        imageLoader = ImageLoader.getInstance(ctx);
        Cursor cursor = context.getContentResolver().query(CardProvider.NEWS_URI
                , new String[] { "size", "link", "card_name", "card_id", "img_path" },null, null,null);
        if(cursor != null){
            items = new Record[cursor.getCount()];
            int i = 0;
            while (cursor.moveToNext()) {
                // Record fields are reused: count holds the width in columns, subtitle the link,
                // title the card name, text the image path and detail the card id.
                items[i] = new Record();
                // Any size other than "full" counts as a single column.
                if (cursor.getString(cursor.getColumnIndex("size")).contentEquals("full")) {
                    items[i].count = 2;
                } else {
                    items[i].count = 1;
                }
                items[i].subtitle = cursor.getString(cursor.getColumnIndex("link"));
                items[i].title = cursor.getString(cursor.getColumnIndex("card_name"));
                items[i].text = cursor.getString(cursor.getColumnIndex("img_path"));
                items[i].detail = cursor.getString(cursor.getColumnIndex("card_id"));
                i++;
            }
            cursor.close();
        }
        Record[] items = this.items;
        partialRows = new ArrayList<ArrayList<Record>>();
        completeRows = new ArrayList<ArrayList<Record>>();
        // First-fit packing: each item goes into the first partial row with enough free columns.
        // Changes are made on workArround, a copy of partialRows, so removing a filled row does
        // not disturb the index loop. The copy holds the same row lists, so adding through it also
        // grows the row seen in partialRows.
        for (int i = 0; i < items.length; i++) {
            // An empty row is seeded only while no partial row exists, so each item has at least
            // one row to try.
            if (partialRows.size() < 1) {
                ArrayList<Record> firstRow = new ArrayList<Record>();
                partialRows.add(firstRow);
            }
            ArrayList<ArrayList<Record>> workArround = new ArrayList<ArrayList<Record>>(partialRows);

            boolean fitInRow = false;
            for (int j = 0; j < partialRows.size(); j++) {
                int totalSpan = totalSpan(partialRows.get(j));
                // Example with 3 columns and items full, single, full, single: the first two fill
                // row A (2+1=3), which moves to completeRows. A new row B is seeded for the third
                // item, and the fourth completes it.
                if (totalSpan + items[i].count > columns) {
                    continue;
                }

                workArround.get(j).add(items[i]);
                totalSpan = totalSpan(workArround.get(j));
                if (totalSpan == columns) {
                    completeRows.add(partialRows.get(j));
                    workArround.remove(partialRows.get(j));
                }
                fitInRow = true;
                break;
            }

            // No partial row had room, so the item starts a new row. That row counts as complete
            // at once when the item alone spans all the columns.
            if (!fitInRow) {
                ArrayList<Record> newRow = new ArrayList<Record>();
                newRow.add(items[i]);
                if (items[i].count < columns) {
                    workArround.add(newRow);
                } else {
                    completeRows.add(newRow);
                }
            }

            partialRows = new ArrayList<ArrayList<Record>>(workArround);
        }
    }
    /**
     * Sums the column widths of a row's records; an empty row gives 0.
     */
    public static int totalSpan(ArrayList<Record> row) {
        int span = 0;
        for (Record record: row) {
            span += record.count;
        }
        return span;
    }
    @Override
    public int getCount() {
        // Positions run through completeRows first and then partialRows, the same order getView
        // uses.
        return completeRows.size() + partialRows.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row;
        // A recycled row is emptied of its old tiles before the new ones are added.
        if (convertView == null) {
            row = (LinearLayout) inflater.inflate(R.layout.item_news_row, parent, false);
        } else {
            row =(LinearLayout) convertView;
            row.removeAllViews();
        }
        ArrayList<Record> rowItems;
        if(position < completeRows.size()) {
            rowItems = completeRows.get(position);
        } else {
            rowItems = partialRows.get(position - completeRows.size());
        }
        for (int i = 0; i < rowItems.size(); i++) {
            Record record = rowItems.get(i);
            LinearLayout.LayoutParams params;
            View item;
            ImageView newsImage;
            TextView title;
            // Full tiles are twice as wide as single ones; both branches inflate the same layout
            // and differ only in the image size.
            if (record.count == 2) {
                params = new LinearLayout.LayoutParams(imageSize * 2, imageSize);
                item = (LinearLayout) inflater.inflate(R.layout.item_news_full, parent, false);
                title = (TextView) item.findViewById(R.id.news_title);
                newsImage = (ImageView) item.findViewById(R.id.news_element);
                newsImage.setLayoutParams(params);
            } else {
                params = new LinearLayout.LayoutParams(imageSize, imageSize);
                item = (LinearLayout) inflater.inflate(R.layout.item_news_full, parent, false);
                newsImage = (ImageView) item.findViewById(R.id.news_element);
                title = (TextView) item.findViewById(R.id.news_title);
                newsImage.setLayoutParams(params);
            }

            title.setText(record.title);
            // The image path is appended to the base URL, and the loading drawable shows until the
            // image arrives.
            imageLoader.loadWithPlaceholder(ApiConfig.baseUrl + record.text, newsImage,
                    context.getResources().getDrawable(R.drawable.card_thumbnail_loading),0, 0);

            // The record is kept on the tile's tag so the click handler knows which entry was
            // tapped.
            item.setTag(record);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Record item = (Record) view.getTag();
                    if (item.subtitle != null) {
                        // "http" links open through ACTION_VIEW. "synera" links open the card home
                        // if the card is stored locally, otherwise the information screen. LIKE
                        // treats "%" and "_" in the id as wildcards.
                        if (item.subtitle.startsWith("http")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.subtitle));
                            context.startActivity(intent);
                        } else if (item.subtitle.startsWith("synera")) {
                            Cursor c = context.getContentResolver().query(CardProvider.CARDS_URI
                                    , new String[] { "name" },"card_id like ?"
                                    , new String[] {item.detail},null);
                            // The card id is found locally, so the card's home screen opens. This
                            // path needs the context to be an Activity, because the context is
                            // cast for the transition.
                            if (c != null && c.getCount() > 0) {
                                Intent intent = new Intent(context, CardHomeActivity.class);
                                intent.putExtra("card_id", item.detail);
                                intent.putExtra("tab_id", 9);
                                context.startActivity(intent);
                                ((Activity) context).overridePendingTransition(R.anim.right_to_left_re, R.anim.right_to_left);
                                c.close();
                                c = null;
                            } else {
                                Intent intent = new Intent(context, InformationActivity.class);
                                String cardIdKey = InformationActivity.cardId;
                                intent.putExtra("cardid", item.detail);
                                context.startActivity(intent);
                                ((Activity)context).overridePendingTransition(R.anim.right_to_left_re, R.anim.right_to_left);
                            }
                            // Closes the cursor when the else branch ran, whether or not it had
                            // rows.
                            if (c != null) {
                                c.close();
                                c = null;
                            }

                        }
                    }
                }
            });
            row.addView(item);
        }
        return row;
    }

}
