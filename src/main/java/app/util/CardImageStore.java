/*
 * Keeps the image rows of one card in a content provider: it adds a photo file, changes image
 * order, marks images deleted and restores them, picks the default image and lists the images.
 * Each row is keyed by card_id plus local_id, with img_order giving the visible sequence and a
 * short status string. deletePhoto marks a row "DU" or "DA" and closes the gap in img_order.
 * purgeDeletedImages runs first in deletePhoto and getPhotoList; it removes "DA" rows and turns
 * "DU" into "D", so after a delete the row just marked is the only one this class left with a
 * two-letter D status, which is the one restoreDeletedPhoto finds. setDefaultPhoto keeps the
 * defaultOrder flag on the chosen row and copies that image's location into the card row's
 * thumb_id.
 */
package app.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.synera.cards.client.providers.CardProvider;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

public final class CardImageStore {
    private Context context;

    /**
     * CardID used to get image ordering
     */
    private String cardId;
    /**
     * Taken once in the constructor and used by most methods; addPhoto and removeCard also ask the
     * context for a resolver directly.
     */
    private ContentResolver resolver;

    /**
     * Creates an image store for one card
     *
     * @param context Context used for the content resolver and the cache directory
     * @param cardId  CardID used to get image ordering
     */
    public CardImageStore(final Context context,
                          final String cardId) {
        this.context = context;
        this.cardId = cardId;
        this.resolver = context.getContentResolver();
    }

    /**
     * Decrease Images Ordering more than selected ordering
     *
     * @param img_local_id order above which images move down by one
     */
    private void shiftOrdersAbove(int img_local_id) {
        // Reads every image of the card whatever its status, so rows already marked deleted are
        // shifted too.
        Cursor cursor = resolver.query(CardProvider.IMAGES_REAL_URI,
                new String[]{"image_id",
                        "img_url",
                        "img_order",
                        "status"},
                "card_id like ? ",
                new String[]{cardId}, null);
        String image_full_id;
        String status;
        int img_order;
        while (cursor != null && cursor.moveToNext()) {
            image_full_id = cursor.getString(cursor.getColumnIndex("image_id"));
            status = cursor.getString(cursor.getColumnIndex("status"));
            img_order = cursor.getInt(cursor.getColumnIndex("img_order"));
            // Strictly greater, so the row at the given order keeps it; for orders 1,2,3,4 and an
            // argument of 2, rows 3 and 4 become 2 and 3.
            if (img_order > img_local_id) {
                ContentValues cv = new ContentValues();
                // A row in status "N" is moved to "U" when its order changes; other statuses are
                // left as they are.
                if (status.contentEquals("N"))
                    cv.put("status", "U");
                cv.put("img_order", img_order - 1);
                resolver.update(CardProvider.IMAGES_REAL_URI, cv,
                        "image_id like ?",
                        new String[]{image_full_id});
            }
        }
        if (cursor != null) {
            cursor.close();
        }
    }


    /**
     * Moves the picture file into the cache directory and saves it
     * with a bound to the cardId
     *
     * @param url The file path of the picture
     */
    public final void addPhoto(String url) {
        ContentResolver cr = context.getContentResolver();
        ContentValues cv = new ContentValues();

        // The next order is the highest order among rows whose status does not start with D, plus
        // one; for live orders 1 and 3 it is 4, and with no live rows it is 1.
        int img_order = 0;
        Cursor cursor = resolver.query(CardProvider.IMAGES_REAL_URI,
                new String[]{"img_order"},
                "card_id like ? and status NOT LIKE 'D%'"
                , new String[]{cardId}, "img_order desc");
        if (cursor != null && cursor.moveToNext())
            img_order = cursor.getInt(0);
        if (cursor != null)
            cursor.close();
        img_order += 1;

        // local_id is taken over all rows, deleted ones included, so a new image never reuses a
        // local_id still present; for a highest local_id of 5 it gets 6.
        int img_local_id = 0;
        cursor = resolver.query(CardProvider.IMAGES_REAL_URI,
                new String[]{"local_id"},
                "card_id like ?"
                , new String[]{cardId}, "local_id desc");
        if (cursor != null && cursor.moveToNext())
            img_local_id = cursor.getInt(0);
        if (cursor != null)
            cursor.close();
        img_local_id += 1;
        String MD5 = null;

        // image_id is the hex MD5 of the source path string, not of the file bytes; 16 digest
        // bytes give 32 hex characters. If either exception is caught, MD5 stays null and that
        // null is stored.
        try {
            byte[] bytesOfMessage = url.getBytes("UTF-8");
            byte[] theDigest;
            MessageDigest md = MessageDigest.getInstance("MD5");
            theDigest = md.digest(bytesOfMessage);
            StringBuilder sb = new StringBuilder(theDigest.length * 2);
            for (byte b : theDigest)
                sb.append(String.format("%02x", b & 0xff));
            MD5 = sb.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        cv.put("image_id", MD5);
        cv.put("card_id", cardId);
        cv.put("img_order", img_order);
        cv.put("local_id", img_local_id);
        cv.put("status", "A");
        // fid is the card id, an underscore and the local id, so local id 6 gives cardId + "_6".
        cv.put("fid", cardId + "_" +
                img_local_id
        );
        // A new image is never the default; setDefaultPhoto has to be called for that.
        cv.put("defaultOrder", 0);
        String img_local_id_str = String.valueOf(img_local_id);

        // The cache file name joins the current time in milliseconds, the card id, '#' and the
        // local id, so repeated adds for one card get different names.
        String filepath = context.getCacheDir() + "/"
                + System.currentTimeMillis() + "-" + cardId + "#" + img_local_id_str + ".jpg";

        Log.e("mymy newphoto error", "success:" + filepath);
        Log.e("mymy newphoto error", "old:" + url);
        File oldfile = new File(url);
        File newfile = new File(filepath);

        String copiedpath = null;
        // The file is moved with renameTo, not copied, and only when the target does not exist
        // yet; if the move returns false, copiedpath stays null and no row is inserted.
        if (!newfile.exists() && oldfile.renameTo(newfile))
            copiedpath = filepath;

        if (copiedpath != null) {
            Log.e("mymy newphoto error", "success".concat(filepath));
            cv.put("img_url", filepath);
            // Insert first, then notifyChange, so observers of the images URI see the new row when
            // they reload.
            cr.insert(CardProvider.IMAGES_REAL_URI, cv);
            cr.notifyChange(CardProvider.IMAGES_REAL_URI, null);
        }

    }

    /**
     * Sets the order of an image
     *
     * @param order          new order
     * @param image_full_row the selected full id of image which we
     *                       change its order.
     */
    public final void setImageOrder(int order, String image_full_row) {
        // Only the row whose image_id (the MD5, not the local_id) matches gets the new order; no
        // other order is shifted and the status is not touched, so the caller keeps orders
        // consistent.
        ContentValues cv = new ContentValues();
        cv.put("img_order", order);
        resolver.update(CardProvider.IMAGES_REAL_URI, cv,
                "image_id like ?",
                new String[]{image_full_row});
    }

    public final boolean isUpdatePending() {

        // True only when the first matching card row has status exactly "U"; no row, or any other
        // status, gives false.
        Cursor cursor = resolver.query(CardProvider.CARDS_URI,
                new String[]{"status"},
                "card_id like ?"
                , new String[]{cardId}, null);
        boolean pending = false;
        if (cursor != null && cursor.moveToFirst()) {
            String stat = cursor.getString(0);
            if (stat.contentEquals("U")) pending = true;
        }
        if (cursor != null)
            cursor.close();
        return pending;
    }

    /**
     * Counts the number of images of this card
     *
     * @return number of saved images
     */
    public final int getImageCount() {
        // Counts every row of the card, including rows whose status marks them deleted.
        Cursor cursor = resolver.query(CardProvider.IMAGES_REAL_URI,
                new String[]{"img_url"},
                "card_id LIKE ? ",
                new String[]{cardId}, null);
        int numRows = cursor.getCount();
        cursor.close();
        return numRows;
    }


    /**
     * Marks an image as deleted ("DU" if it has an fid, else "DA")
     * and shifts the images with a higher img_order down by one.
     * If it was the default image, the first remaining image becomes the default.
     *
     * @param img_local_id The ID of deletable image
     */
    public final void deletePhoto(int img_local_id) {

        // Purging first settles earlier "DA"/"DU" marks, so the mark set below is the only
        // two-letter D status this leaves.
        purgeDeletedImages();

        String image_full_id = null;
        String status;

        Cursor cursor = resolver.query(CardProvider.IMAGES_REAL_URI,
                new String[]{"fid"},
                "card_id like ? and local_id like ?"
                , new String[]{cardId, String.valueOf(img_local_id)}, "img_order desc");

        // An fid of "0" counts as no fid, which selects the "DA" branch below.
        if (cursor != null && cursor.moveToNext())
            if (!cursor.getString(0).contentEquals("0"))
                image_full_id = cursor.getString(0);
        if (cursor != null)
            cursor.close();


        int img_order = 0;
        // With an fid the row becomes "DU", which a later purge turns into "D" and keeps; without
        // one it becomes "DA", which a later purge deletes.
        if (image_full_id != null) {
            cursor = resolver.query(CardProvider.IMAGES_REAL_URI,
                    new String[]{"img_order", "fid"},
                    "card_id like ? and local_id like ?",
                    new String[]{cardId, String.valueOf(img_local_id)}, null);
            if (cursor != null && cursor.moveToNext()) {
                img_order = cursor.getInt(0);
                status = "DU";
                ContentValues cv = new ContentValues();
                cv.put("status", status);
                resolver.update(CardProvider.IMAGES_REAL_URI, cv,
                        "card_id like ? and local_id like ?",
                        new String[]{cardId, String.valueOf(img_local_id)});
            }
            if (cursor != null)
                cursor.close();
            // If no row matched, img_order is still 0 here, so every row with an order above 0
            // moves down by one.
            shiftOrdersAbove(img_order);
        } else {
            cursor = resolver.query(CardProvider.IMAGES_REAL_URI,
                    new String[]{"img_order"},
                    "card_id like ? and local_id like ?",
                    new String[]{cardId, String.valueOf(img_local_id)}, null);
            if (cursor != null && cursor.moveToNext()) {
                img_order = cursor.getInt(0);
                status = "DA";
                ContentValues cv = new ContentValues();
                cv.put("status", status);
                resolver.update(CardProvider.IMAGES_REAL_URI, cv,
                        "card_id like ? and local_id like ?",
                        new String[]{cardId, String.valueOf(img_local_id)});
            }
            if (cursor != null)
                cursor.close();
            shiftOrdersAbove(img_order);
        }

        // defaultImgId stays 0 when no row of the card has defaultOrder = 1.
        cursor = resolver.query(CardProvider.IMAGES_REAL_URI,
                new String[]{"local_id"},
                "card_id like ? and defaultOrder = 1"
                , new String[]{cardId}, null);
        int defaultImgId = 0;
        if (cursor != null && cursor.moveToNext()) {
            defaultImgId = cursor.getInt(0);
        }
        if (cursor != null)
            cursor.close();

        // A new default is chosen when the deleted image was the default or there was none; it is
        // the live image with the lowest img_order.
        if (defaultImgId == img_local_id || defaultImgId == 0) {
            cursor = resolver.query(CardProvider.IMAGES_REAL_URI,
                    new String[]{"local_id"},
                    "card_id like ? and status NOT LIKE 'D%'"
                    , new String[]{cardId}, "img_order asc");
            if (cursor != null && cursor.moveToNext())
                setDefaultPhoto(cursor.getInt(0));
            else setDefaultPhoto(0); // no image left: only clears the current default flag
            if (cursor != null)
                cursor.close();
        }
    }

    public final void purgeDeletedImages() {
        // "DA" rows are removed from the provider, while "DU" rows stay as "D".
        resolver.delete(CardProvider.IMAGES_REAL_URI,
                " card_id like ? and status like 'DA'"
                , new String[]{cardId});
        ContentValues cv = new ContentValues();
        cv.put("status", "D");
        resolver.update(CardProvider.IMAGES_REAL_URI,
                cv,
                " card_id like ? and status like 'DU'"
                , new String[]{cardId});
    }

    /**
     * Returns one hashmap per image of this card, keyed by column name.
     * Images with status "D" get a "-" prefixed fid and zero orders.
     *
     * @return the list of hashmap ordered by local_id
     */
    public final ArrayList getPhotoList() {
        // After the purge the list holds no "DA" or "DU" rows; rows with status "N" are excluded
        // by the query.
        purgeDeletedImages();

        String status = null;
        String image_full_id = null;
        String img_id = null;
        String img_order = null;
        String img_def_order = null;
        String img_url_order = null;

        Cursor cursor = resolver.query(CardProvider.IMAGES_REAL_URI,
                new String[]{"status",
                        "fid",
                        "local_id",
                        "img_order",
                        "defaultOrder",
                        "img_url"
                },
                "card_id like ? and status <> 'N'"
                , new String[]{cardId}, "local_id asc");


        // Each map holds column names as keys and the column values as strings, in ascending
        // local_id order.
        ArrayList<HashMap> arrayList = new ArrayList<HashMap>();
        HashMap<String, String> map;
        while (cursor != null && cursor.moveToNext()) {
            status = cursor.getString(cursor.getColumnIndex("status"));
            image_full_id = cursor.getString(cursor.getColumnIndex("fid"));
            img_id = cursor.getString(cursor.getColumnIndex("local_id"));
            img_order = cursor.getString(cursor.getColumnIndex("img_order"));
            img_def_order = cursor.getString(cursor.getColumnIndex("defaultOrder"));
            img_url_order = cursor.getString(cursor.getColumnIndex("img_url"));

            // For a "D" row the fid gets a "-" prefix, so "x_3" becomes "-x_3", and both orders
            // are reported as "0".
            if (status.contentEquals("D")) {
                image_full_id = "-" + image_full_id;
                img_order = "0";
                img_def_order = "0";
            }

            map = new HashMap<String, String>();
            map.put("status", status);
            map.put("fid", image_full_id);
            map.put("local_id", img_id);
            map.put("img_order", img_order);
            map.put("defaultOrder", img_def_order);
            // URLs starting with "http" are returned as null, so img_url holds only local paths.
            if (!img_url_order.startsWith("http"))
                map.put("img_url", img_url_order);
            else map.put("img_url", null);

            arrayList.add(map);
        }
        if (cursor != null) {
            cursor.close();
        }

        return arrayList;
    }

    public final void removeCard() {
        // Needs a card id of at least three characters. Ids starting with "TMP" have their image
        // rows and card row deleted; other cards are only flagged "D" in the card row.
        String prefix = cardId.substring(0, 3);
        if (prefix.contentEquals("TMP")) {
            resolver.delete(CardProvider.IMAGES_REAL_URI, " card_id like ?", new String[]{cardId});
            resolver.delete(CardProvider.CARDS_URI, " card_id like ?", new String[]{cardId});
        } else {
            ContentValues cv = new ContentValues();
            // The change time is stored in seconds since the epoch, cast to int.
            int timestamp = (int) (System.currentTimeMillis() / 1000);
            cv.put("flag", "D");
            cv.put("changed", timestamp);
            context.getContentResolver().update(CardProvider.CARDS_URI, cv,
                    "card_id like ?",
                    new String[]{cardId});
        }
    }

    public final void setDefaultPhoto(int local_id) {
        String local_id_str;
        // Clears every row of the card that has defaultOrder = 1, not just the first, moving "N"
        // rows to "U" as in shiftOrdersAbove.
        Cursor cursor = resolver.query(CardProvider.IMAGES_REAL_URI,
                new String[]{"local_id",
                        "status"},
                "card_id like ? and defaultOrder = 1"
                , new String[]{cardId}, null);
        while (cursor != null && cursor.moveToNext()) {
            ContentValues values = new ContentValues();
            values.put("defaultOrder", 0);
            String stat = cursor.getString(cursor.getColumnIndex("status"));
            if (stat.contentEquals("N"))
                values.put("status", "U");
            local_id_str = cursor.getString(cursor.getColumnIndex("local_id"));
            resolver.update(CardProvider.IMAGES_REAL_URI,
                    values,
                    "card_id like ? and local_id like ?",
                    new String[]{cardId, String.valueOf(local_id_str)});
        }
        cursor.close();

        // If no row has this local_id, for example 0 passed by deletePhoto, the flags are only
        // cleared and the card's thumb_id stays as it was.
        cursor = resolver.query(
                CardProvider.IMAGES_REAL_URI,
                new String[]{"local_id",
                        "status",
                        "img_url",
                        "fid"},
                "card_id like ? and local_id like ?"
                , new String[]{cardId, String.valueOf(local_id)}, null);
        String status;
        String path;
        String fid;
        if (cursor != null && cursor.moveToNext()) {
            ContentValues values = new ContentValues();
            values.put("defaultOrder", 1);
            path = cursor.getString(cursor.getColumnIndex("img_url"));

            // A local path is copied into thumb_id as it is; for a remote image thumb_id becomes
            // "client/getphotocardimg/" plus the fid plus "/crop".
            if (!path.startsWith("http")) {
                ContentValues thumbValues = new ContentValues();
                thumbValues.put("thumb_id", path);
                resolver.update(CardProvider.CARDS_URI, thumbValues,
                        " card_id like ? ",
                        new String[]{cardId});
            } else {
                fid = cursor.getString(cursor.getColumnIndex("fid"));
                String newid = "client/getphotocardimg/" + fid + "/" + "crop";
                ContentValues thumbValues = new ContentValues();
                thumbValues.put("thumb_id", newid);
                resolver.update(CardProvider.CARDS_URI, thumbValues,
                        " card_id like ? ",
                        new String[]{cardId});
            }

            status = cursor.getString(cursor.getColumnIndex("status"));
            // Same "N" to "U" step as for the rows cleared above.
            if (status.contentEquals("N"))
                values.put("status", "U");
            resolver.update(CardProvider.IMAGES_REAL_URI,
                    values,
                    "card_id like ? and local_id like ?",
                    new String[]{cardId, String.valueOf(local_id)});
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    public final void restoreDeletedPhoto() {
        String status;
        // 'D_' matches only two-character statuses such as "DA" and "DU", not the purged "D", and
        // only the first matching row is restored.
        Cursor cursor = resolver.query(CardProvider.IMAGES_REAL_URI,
                new String[]{"img_order",
                        "status",
                        "local_id"},
                "card_id like ? and status like 'D_'"
                , new String[]{cardId}, null);
        if (cursor != null && cursor.moveToNext()) {
            int imgOrder = cursor.getInt(0);
            status = cursor.getString(1);
            int local_id = cursor.getInt(2);
            // A row whose img_order is 0 is left deleted.
            if (imgOrder > 0) {
                // Runs SQL on the helper's database table directly, not through the content
                // provider, to move up every other row at or above the restored order. Undoing a
                // delete at order 2, the rows shifted from 3 to 2 go back to 3 and the restored
                // row takes 2 again.
                CardDatabaseHelper.getInstance(context).getReadableDatabase().execSQL("UPDATE image\n" +
                        "SET img_order = img_order + 1\n" +
                        "WHERE card_id LIKE ? and local_id <> ? and img_order >= ?",
                        new Object[]{cardId, local_id, imgOrder});
                // "DA"/"DU" back to "A"/"U"
                status = String.valueOf(status.charAt(1));
                // The new status is the second character of the old one, so "DU" becomes "U" and
                // "DA" becomes "A".
                ContentValues statusValues = new ContentValues();
                statusValues.put("status", status);
                resolver.update(CardProvider.IMAGES_REAL_URI, statusValues,
                        "card_id like ? and local_id = ?"
                        , new String[]{cardId, String.valueOf(local_id)});
            }
        }

        if (cursor != null)
            cursor.close();
    }
}
