/*
 * Uploads one card's photo list and metadata to the server as a multipart form, then rewrites the
 * local card and image rows with the ids the server sends back. sync() reads the image rows
 * through CardImageStore and builds an 11-value array that lines up by index with syncFields. It
 * posts that array with HttpPoster and parses a colon-separated reply. On success it deletes local
 * image files, moves the card and image rows to the returned card id, and stores each image's fid
 * and URL. A card with no images is removed through CardImageStore and nothing is posted.
 */
package app.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.synera.cards.client.R;
import com.synera.cards.client.providers.CardProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import app.config.ApiConfig;

public final class CardSyncer {
    
    /*
    * synchronize card to server
    */

    private Context context;
    private HttpPoster client;
    private String baseUrl;
    /**
     * Card key passed as the LIKE argument in every query; an id starting with "TMP" is sent to
     * the server as an empty nid value.
     */
    private String cardId;

    /**
     * Form field names matched by position to the values built in sync(), so reordering either
     * list sends values under the wrong names; the "imagefile[]" entry is expanded into one file
     * part per path.
     */
    public static final String[] syncFields = new String[]{
        "title",
        "tags",
        "nid",
        "fid",
        "imageId",
        "order",
        "defaultOrder",
        "createDate",
        "changeDate",
        "uniqueId",
        "imagefile[]"
    };

    public CardSyncer(Context context, String baseUrl, String cardId) {
        this.context = context;
        this.client = new HttpPoster();
        this.baseUrl = baseUrl;
        this.cardId = cardId;
    }

    // deletes the card's locally stored image files
    private void cacheCardImages() {

        String cardImageId = cardId;

        String selection = " card_id like ? ";
        String[] selectionArgs = new String[] { cardImageId };
        Cursor query = context.getContentResolver().query(CardProvider.IMAGES_REAL_URI,
                new String[] { "img_url" }, selection, selectionArgs, null);

        while (query != null && query.moveToNext()) {
            String string = query.getString(0);
            // Values starting with "http" are skipped; every other img_url is passed to deleteFile
            // as a local path.
            if (!string.startsWith("http")) {
                ContextUtils.deleteFile(string);
            }
        }
        if (query != null) {
            query.close();
        }
    }

    /**
     * Returns the named column of the first card row matching cardId, or null when no row matches.
     */
    protected final String getCardColumn(String column) {
        Cursor query = context.getContentResolver().query(CardProvider.CARDS_URI, new String[] { column },
                "card_id LIKE ?", new String[] { cardId }, null);
        String columnValue = query != null && query.moveToNext()
                ? query.getString(query.getColumnIndex(column))
                : null;
        query.close();
        return columnValue;
    }

    /**
     * Reads the "token" user data of the first account of the app's account type; returns null
     * when there is no such account or no token, and logs only whether one was found.
     */
    protected final String getToken() {
        String token = null;
        AccountManager manager = AccountManager.get(context);
        Account[] account = manager.getAccountsByType(
                context.getResources().getString(R.string.account_type));
        if (account.length > 0) {
            token = manager.getUserData(account[0], "token");
        }
        Log.d("mymy gettoken", token != null ? "found" : "none");
        return token;
    }

    protected final String getUuid() {
        Log.d("mymy getuuid", "start");
        String uuid = CardApi.getDeviceUuid(context);
        Log.d("mymy getuuid", "end:" + uuid);
        return uuid;
    }

    /**
     * Runs the whole upload on the calling thread; its outcome is kept in a local Bundle whose
     * "status" flag decides whether local rows are rewritten.
     */
    public final void sync() {
        
        ContentResolver contentResolver = context.getContentResolver();

        Bundle result = null;
        String[] syncPhotocardArguments = null;

        CardImageStore cardImageStore = new CardImageStore(context, cardId);

        // With no images the else branch removes the card locally instead of syncing it.
        if (cardImageStore.getImageCount() > 0) {

            cardImageStore = new CardImageStore(context, cardId);
            ArrayList<HashMap<String, String>> photocardFrame = cardImageStore.getPhotoList();

            // generate sync photocard parameters
            if (photocardFrame.size() < 1 && !cardImageStore.isUpdatePending()) {

                syncPhotocardArguments = null;
                
            } else {

                ArrayList<String> fids = new ArrayList<>();
                ArrayList<String> imageIds = new ArrayList<>();
                ArrayList<String> orders = new ArrayList<>();
                ArrayList<String> defaultOrders = new ArrayList<>();
                ArrayList<String> imageFiles = new ArrayList<>();

                // iterate frames
                for(HashMap<String, String> frame : photocardFrame) {
                    fids.add(frame.get("fid"));
                    // The image id joins local id and status, e.g. local_id "12" and status "N"
                    // give "12N".
                    imageIds.add(frame.get("local_id") + frame.get("status"));
                    orders.add(frame.get("img_order"));
                    defaultOrders.add(frame.get("defaultOrder"));
                    // Only frames with an img_url contribute a file, so imageFiles can hold fewer
                    // entries than fids.
                    if (frame.get("img_url") != null) {
                        imageFiles.add(frame.get("img_url"));
                    }
                }

                String cardName = getCardColumn("name");
                String cardCategory = getCardColumn("category");
                String cardId = this.cardId;
                if (this.cardId.startsWith("TMP")) {
                    cardId = "";
                }

                String fidsString = ContextUtils.joinStrings(fids.toArray(new String[]{}));
                String imageIdsString = ContextUtils.joinStrings(imageIds.toArray(new String[]{}));
                String ordersString = ContextUtils.joinStrings(orders.toArray(new String[]{}));
                String defaultOrdersString = ContextUtils.joinStrings(defaultOrders.toArray(new String[]{}));
                String imageFilesString = ContextUtils.joinStrings(imageFiles.toArray(new String[]{}));

                // Order must match syncFields: name to title, category to tags, cardId to nid, and
                // so on; changeDate is the current time in whole seconds, e.g. 5123 ms becomes 5.
                syncPhotocardArguments = new String[] {
                    cardName,
                    cardCategory,
                    cardId,
                    fidsString,
                    imageIdsString,
                    ordersString,
                    defaultOrdersString,
                    getCardColumn("created"),
                    String.valueOf(System.currentTimeMillis() / 1000),
                    getCardColumn("unique_id"),
                    imageFilesString
                };
            }

            // remove photocard images with status DU
            contentResolver.delete(
                    CardProvider.IMAGES_REAL_URI,
                    " card_id like ? and status like 'DU'",
                    new String[]{cardId});

            // A null argument array counts as success without any request.
            if (syncPhotocardArguments == null) {
                Log.d("mymy syncphotocard argument null", cardId);
                result = new Bundle();
                result.putBoolean("status", true);
            } else {
                Log.d("mymy syncphotocard argument not null", cardId);

                // execute sync photocard queries
                String[] syncPhotocardArgFields = syncFields;
                String postSyncCmd = "walletapp" + "/" + "walletapp" + "_sync/post_android";
                Log.d("mymy postsync command", postSyncCmd);

                RequestBody postSyncRequest;

                Log.d("mymy generateAPIParam", "yoyo");
                if (syncPhotocardArguments.length > 0) {
                    Log.d("mymy generateAPIParam", "hasparam");
                    int length = syncPhotocardArguments.length;
                    Log.d("mymy generateAPIParam", "hasmultipart");
                    MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
                    multipartBuilder.setType(MultipartBody.FORM);

                    for (int j = 0; j < length; ++j) {
                        // Null values, such as a column getCardColumn could not find, are left out
                        // of the form.
                        if (syncPhotocardArguments[j] != null) {
                            Log.d("mymy generateAPIParam", "param" + j);
                            if (syncPhotocardArgFields[j].equalsIgnoreCase("image")) {
                                multipartBuilder.addFormDataPart("image", syncPhotocardArguments[j], RequestBody.create(MediaType.parse("image/jpg"), new File(syncPhotocardArguments[j])));
                            } else if (syncPhotocardArgFields[j].equalsIgnoreCase("imagefile[]")) {

                                String stringAtIndex = syncPhotocardArguments[j];
                                // An imagefile value shorter than two characters adds no files;
                                // otherwise each comma-separated path becomes a JPEG part named
                                // imagefile0, imagefile1, and so on, e.g. "a.jpg,b.jpg" gives two
                                // parts.
                                if (stringAtIndex != null && stringAtIndex.length() > 1) {
                                    int counter = 0;
                                    for (String s : syncPhotocardArguments[j].split(",")) {
                                        Log.d("mymy ximage", counter + ";" + s);
                                        
                                        multipartBuilder.addFormDataPart("imagefile" + counter, s,
                                            RequestBody.create(MediaType.parse("image/jpg"), new File(s)));

                                        ++counter;
                                    }
                                }
                            } else {
                                // Every other field is sent as a plain text part under its
                                // syncFields name.
                                multipartBuilder.addFormDataPart(syncPhotocardArgFields[j], syncPhotocardArguments[j]);
                            }
                        }
                    }
                    Log.d("mymy generateAPIParam", "end param");
                    Log.d("mymy generateAPIParam", "has token");

                    if (getToken() != null) {
                        multipartBuilder.addFormDataPart("token", getToken());
                    }
                    multipartBuilder.addFormDataPart("uuid", getUuid());
                    multipartBuilder.addFormDataPart("password", "token://" + getToken());
                    multipartBuilder.addFormDataPart("username", "uuid://" + getUuid());

                    Log.d("mymy generateAPIParam", "end has token");
                    Log.d("mymy generateAPIParam", "build params");
                    postSyncRequest = multipartBuilder.build();
                    Log.d("mymy generateAPIParam", "end param2");
                } else {
                    Log.d("mymy generateAPIParam", "no param");
                    FormBody.Builder formBuilder = new FormBody.Builder();
                    if (getToken() != null) {
                        formBuilder.add("password", "token://" + getToken());
                    }
                    formBuilder.add("username", "uuid://" + getUuid());
                    postSyncRequest = formBuilder.build();
                }

                FormBody.Builder multipartBuilder3 = new FormBody.Builder();
                Log.d("mymy generateAPIParam", "end generaterequest");

                String data;
                result = new Bundle();

                // The reply's "data" string is expected as cardid:fids:orders:version, e.g.
                // "55:9,10:1,2:3" gives card 55, fids "9,10", orders "1,2" and version "3"; any
                // other number of parts sets status false.
                data = HttpPoster.postRequest(baseUrl + postSyncCmd, postSyncRequest).getString("data");

                if (data != null) {
                    Log.d("mymy postsync json rawdata", data);
                    String[] split = data.split(":");
                    if (split.length == 4) {
                        result.putString("cardid", split[0]);
                        result.putString("fids", split[1]);
                        result.putString("orders", split[2]);
                        result.putString("version", split[3]);
                        result.putBoolean("status", true);
                    } else {
                        result.putBoolean("status", false);
                    }
                } else {
                    result.putBoolean("status", false);
                }

                if (result.getBoolean("status")) {
                    try {

                        // Local image files are deleted while the rows still hold their old
                        // img_url values, before the loop below overwrites them.
                        cacheCardImages();
                        
                        String bundleOrder = result.getString("orders");
                        String[] bundleOrders = bundleOrder.split(",");
                        String[] fids = result.getString("fids").split(",");
                        // fids[i] is read for each order index, so the reply needs at least as
                        // many fids as orders; otherwise the exception is caught below and later
                        // rows stay unchanged.
                        int length = bundleOrders.length;
                        
                        ContentValues cardContentValues = new ContentValues();
                        cardContentValues.put("card_id", result.getString("cardid"));

                        String selection = " card_id like ? ";
                        String[] selectionArgs = new String[] { cardId };
                        // The card row moves from the local id to the id returned by the server.
                        contentResolver.update(CardProvider.CARDS_URI, cardContentValues, selection, selectionArgs);

                        // Rows marked D are deleted while they still carry the old card id,
                        // because the update below moves every remaining row to the new id.
                        contentResolver.delete(CardProvider.IMAGES_REAL_URI,
                                " card_id like ? and status like 'D'",
                                new String[]{cardId});

                        // This ContentValues is reused: status and card_id stay set for every row,
                        // while fid, img_url and image_id are replaced on each pass of the loop.
                        ContentValues imageContentValues = new ContentValues();
                        imageContentValues.put("status", "N");

                        imageContentValues.put("card_id", result.getString("cardid"));
                        String where = " card_id like ? ";
                        // After this update image rows carry the server card id, so the per-order
                        // updates below select by result's cardid and not by cardId.
                        contentResolver.update(CardProvider.IMAGES_REAL_URI, imageContentValues, where, new String[]{cardId});

                        for (int i = 0; i < length; ++i) {
                            // Full-size image URL for the returned fid, with the account token and
                            // device uuid as query parameters.
                            String imageUrl = ApiConfig.GLOBAL_NAS_URL + "client/getphotocardimg/" +
                                        fids[i] + "/full?" + "token" + "=" + CardApi.findToken(context) + "&" + "uuid" + "=" + CardApi.getDeviceUuid(this.context);

                            Log.d("mymy postsync imageurl", fids[i] + ";" + bundleOrders[i] + ";" + i);

                            imageContentValues.put("fid", fids[i]);
                            imageContentValues.put("img_url", imageUrl);

                            // Any existing row with the same fid supplies its image_id; when there
                            // is none the key is removed so the previous pass's value is not
                            // written.
                            Cursor imageCursor = contentResolver.query(CardProvider.IMAGES_REAL_URI,
                                new String[] { "fid", "image_id" },
                                "fid like ?",
                                new String[] { fids[i] },
                                null);
                            if (imageCursor != null && imageCursor.getCount() > 0) {
                                imageCursor.moveToFirst();
                                imageContentValues.put("image_id", imageCursor.getString(1));
                            } else {
                                imageContentValues.remove("image_id");
                            }
                            if (imageCursor != null) {
                                imageCursor.close();
                            }

                            // Each returned fid is stored on the row whose img_order equals the
                            // order at the same index in the reply.
                            String whereImages = " card_id like ? and img_order = ?";
                            String[] imageArgs = new String[] { result.getString("cardid"), bundleOrders[i] };
                            contentResolver.update(CardProvider.IMAGES_REAL_URI, imageContentValues, whereImages, imageArgs);
                        }

                    } catch (Exception e) {
                        // Exceptions are printed and not rethrown, so sync() returns normally and
                        // logs success.
                        e.printStackTrace();
                    }
                }
            }

            Log.d("mymy syncphoto:", cardId + " success");
        } else {
            cardImageStore = new CardImageStore(context, cardId);
            cardImageStore.removeCard();
        }
    }
}
