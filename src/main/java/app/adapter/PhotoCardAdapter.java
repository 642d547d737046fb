/*
 * Lists the photos of one card from CardProvider, sorted by img_order and leaving out rows whose
 * status starts with 'D'. Edits go to a CardImageStore for the same card and are followed by
 * refreshCursor. That call re-queries, makes sure a default photo exists and notifies the list.
 * getView also renumbers img_order when a row is out of step with its position. All methods share
 * one cursor and move its position, so callers cannot rely on where it points between calls.
 */
package app.adapter;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

import com.bumptech.glide.Glide;
import com.synera.cards.client.R;
import com.synera.cards.client.providers.CardProvider;

import java.util.ArrayList;

import app.util.BitmapUtils;
import app.util.CardImageStore;
import app.util.ImageLoader;

public final class PhotoCardAdapter extends BaseAdapter {

    public final Activity activity;
    private final LayoutInflater inflater;
    private final CardImageStore photoEditor;
    private final ImageLoader photoStore;
    public android.database.Cursor cursor;
    private String cardId;
    private float density;
    /**
     * Local id recorded by setDefaultPhoto; deleteSelected acts only while this is above zero.
     */
    private int selectedLocalId = 0;

    public PhotoCardAdapter(Activity context, String photoId) {
        cardId = photoId;
        Log.d("mymy cardId", photoId);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        activity = context;
        photoStore = ImageLoader.getInstance(context);
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        density = displayMetrics.density;
        photoEditor = new CardImageStore(context, photoId);
        refreshCursor();
    }

    public void addPhoto(String path) {
        markCardUpdated();
        photoEditor.addPhoto(path);
        refreshCursor();
    }

    public int getCount() {
        if (cursor != null) {
            Log.d("mymy getCount", cursor.getCount() + ":");
            return cursor.getCount();
        }
        return 0;
    }

    public Object getItem(int position) {
        return null;
    }

    /**
     * Returns the row's local_id column. It expects a queried cursor and a position below
     * getCount.
     */
    public long getItemId(int position) {
        cursor.moveToPosition(position);
        return cursor.getLong(cursor.getColumnIndex("local_id"));
    }

    public View getView(final int position, View view, ViewGroup viewgroup) {
        cursor.moveToPosition(position);
        if (view == null)
            view = inflater.inflate(R.layout.item_photocard, viewgroup, false);
        final ImageView frontView = (ImageView) view.findViewById(R.id.lv_card_image);
        ImageButton button = (ImageButton) view.findViewById(R.id.bt_default);
        if (isDefault(position)) {
            button.setImageResource(R.drawable.ic_check_active);
        } else {
            button.setImageResource(R.drawable.ic_check);
        }
        button.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                toggleDefault(position);
            }
        });
        Cursor urlCursor = cursor;
        String url = urlCursor.getString(urlCursor.getColumnIndex("img_url"));
        // A URL not starting with "http" is taken as a local file path. Glide.clear cancels any
        // remote load still pending on this recycled ImageView, so that load cannot overwrite the
        // decoded bitmap. Both paths size the image to 150 dp, e.g. 300 px at density 2.
        boolean isLocal = !url.startsWith("http");
        if (isLocal) {
            Glide.with(activity).clear(frontView);
            frontView.setImageBitmap(BitmapUtils.decodeSampled((int) (density * 150F), url));
        } else {
            photoStore.loadWithPlaceholder(url, frontView, ResourcesCompat.getDrawable(activity.getResources(), R.drawable.card_thumbnail_loading, null), 0, (int) (density * 150F));
        }

        int orderFromList = position + 1;

        int currentOrder = 0;

        Cursor orderCursor = cursor;
        if (orderCursor != null) {
            orderCursor.moveToPosition(position);
            currentOrder = orderCursor.getInt(orderCursor.getColumnIndex("img_order"));
        }

        // Positions are 0-based and img_order is 1-based, so position 2 expects order 3. On any
        // mismatch, every row whose stored order differs from its index plus one is rewritten:
        // stored orders 1, 3, 4 become 1, 2, 3. refreshCursor then re-queries and notifies, which
        // runs getView again on the renumbered rows.
        if (orderFromList != currentOrder) {
            markCardUpdated();
            int iCurrentOrder;
            String imgId;
            for (int idx = 0; idx < getCount(); idx++) {
                iCurrentOrder = idx + 1;

                int filterByOrder = 0;

                Cursor rsCursor = cursor;
                if (rsCursor != null) {
                    rsCursor.moveToPosition(idx);
                    filterByOrder = rsCursor.getInt(rsCursor.getColumnIndex("img_order"));
                }
                if (iCurrentOrder != filterByOrder) {
                    imgId = null;

                    Cursor idCursor = cursor;
                    if (idCursor != null) {
                        idCursor.moveToPosition(idx);
                        imgId = idCursor.getString(idCursor.getColumnIndex("image_id"));
                    }
                    photoEditor.setImageOrder(iCurrentOrder, imgId);
                }
            }
            refreshCursor();
        }
        return view;
    }

    /**
     * Moves a photo between 0-based positions and rewrites img_order only for the positions
     * between them. Example: ids a, b, c, d with movePhoto(3, 1) become a, d, b, c, and positions
     * 1 to 3 get orders 2, 3, 4. A position outside the list makes the ArrayList calls throw.
     */
    public void movePhoto(int order, int newOrder) {
        if (newOrder == order) return;
        markCardUpdated();
        ArrayList<String> array = new ArrayList<String>();
        for (int idx = 0; idx < getCount(); idx++) {
            String imgid = null;

            Cursor pCursor = cursor;
            if (pCursor != null) {
                pCursor.moveToPosition(idx);
                imgid = pCursor.getString(pCursor.getColumnIndex("image_id"));
            }
            array.add(imgid);
        }
        String imgid = array.get(order);
        array.remove(order);
        array.add(newOrder, imgid);
        int startOrder = order;
        int endOrder = newOrder;
        if (startOrder > endOrder) {
            startOrder = newOrder;
            endOrder = order;
        }
        for (int idx = startOrder; idx <= endOrder; idx++) {
            imgid = array.get(idx);
            photoEditor.setImageOrder(idx + 1, imgid);
        }
        refreshCursor();
    }

    public void toggleDefault(int position) {
        // Does nothing on an empty list or when the row is already the default. Otherwise it hands
        // the row's local_id to setDefaultPhoto and re-queries.
        if (getCount() <= 0 || isDefault(position)) return;

        int localId = 0;

        Cursor pCursor = cursor;
        if (pCursor != null) {
            pCursor.moveToPosition(position);
            localId = Integer.valueOf(pCursor.getString(pCursor.getColumnIndex("local_id")));
        }
        photoEditor.setDefaultPhoto(localId);
        refreshCursor();
    }

    /**
     * Sets status to "U" for the card. The card id is used as a LIKE pattern, so '%' or '_' in it
     * would also match other cards.
     */
    public void markCardUpdated() {
        ContentResolver contentresolver = activity.getContentResolver();
        android.content.ContentValues contentvalues = new android.content.ContentValues();
        contentvalues.put("status", "U");
        contentresolver.update(CardProvider.CARDS_URI, contentvalues, "card_id like ?", new String[]{cardId});
    }

    /**
     * Same update as markCardUpdated, with the flag column also set to "U".
     */
    public void markCardUpdatedWithFlag() {
        ContentResolver contentresolver = activity.getContentResolver();
        android.content.ContentValues contentvalues = new android.content.ContentValues();
        contentvalues.put("status", "U");
        contentvalues.put("flag", "U");
        contentresolver.update(CardProvider.CARDS_URI, contentvalues, "card_id like ?", new String[]{cardId});
    }

    /**
     * A row is the default only when its defaultOrder text is exactly "1"; null or any other text
     * counts as not default.
     */
    public boolean isDefault(int position) {
        String defaultOrder = "";

        if (cursor != null) {
            cursor.moveToPosition(position);
            defaultOrder = this.cursor.getString(cursor.getColumnIndex("defaultOrder"));
        }
        return (defaultOrder != null && defaultOrder.contentEquals("1"));
    }

    public void deleteSelected() {
        if (selectedLocalId > 0) {
            photoEditor.restoreDeletedPhoto();
            refreshCursor();
        }
    }

    public void refreshCursor() {
        if (cursor != null) cursor.close();

        if (cardId != null) {
            Log.d("mymy photoid", cardId);
            cursor = activity.getContentResolver().query(CardProvider.IMAGES_REAL_URI, new String[]{"img_url", "image_id", "local_id", "defaultOrder", "img_order"}, "card_id LIKE ? and status not like 'D%' ", new String[]{cardId}, "img_order asc");
        }
        int defaultCount = 0;
        for (int idx = 0; idx < getCount(); idx++) {
            if (isDefault(idx)) defaultCount++;
        }
        // When no row is the default, the first row is made the default. toggleDefault re-queries
        // through this method again, and on an empty list it returns at once.
        if (defaultCount == 0) {
            toggleDefault(0);
        }
        notifyDataSetChanged();
    }

    public void clearPhotos() {
        markCardUpdated();
        photoEditor.removeCard();
    }

    /**
     * Reads the row's local_id and passes it to deletePhoto on the store, keeping it in
     * selectedLocalId for deleteSelected. The id text is parsed with Integer.valueOf, so without a
     * cursor it stays null and parsing throws.
     */
    public void setDefaultPhoto(int position) {
        markCardUpdated();
        Cursor pCursor = cursor;
        String localId = null;
        if (pCursor != null) {
            pCursor.moveToPosition(position);
            localId = pCursor.getString(pCursor.getColumnIndex("local_id"));
        }
        int selectedId = Integer.valueOf(localId);
        photoEditor.deletePhoto(selectedId);
        selectedLocalId = selectedId;
        refreshCursor();
    }

}
