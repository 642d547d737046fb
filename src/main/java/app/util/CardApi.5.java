package app.util;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import com.synera.cards.client.R;
import com.synera.cards.client.providers.CardProvider;
import config.ApiConfig;
import hb.b0_2;
import hb.g0;
import hb.z_2;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls the card server endpoints and mirrors their results into the CardProvider tables. Each
 * String array lists the parameter keys sent with one endpoint.
 */
public final class CardApi {

    private static final String[] emptyArgs = {};
    private final String[] searchParams = { "card_id", "offset", "keyword" };
    private static final String[] cardListParams = { "category", "offset", "keyword", "mode", "lat", "lon" };
    private static final String[] actionKeys = { "card_id", "action" };
    private final String[] cardOffsetCategoryKeywordParams = { "card_id", "offset", "category", "keyword" };
    private static final String[] loginDeviceParams = { "access_token", "service", "model", "device_name", "os_version", "appid" };

    private final String[] purchaseParams = { "card_id", "product_id", "amount", "time" };
    private final String[] orderParams = { "card_id", "note", "payment_method", "shipping_method", "return_uri", "order_id" };
    private final String[] checkoutParams = { "card_id", "note", "payment_method", "shipping_method", "omise_token" };
    private final String[] cardIdParams2 = { "card_id" };
    private static final String[] codeFeedParams = { "code", "feed_id" };

    private static final String[] cardFilterParams = { "card_id", "filter" };
    private static final String[] confirmPointParams = { "tid", "status" };
    private static final String[] linkParams = { "pp_id", "card_id", "thaiid", "creditcardid" };
    private static final String[] promptPayParams = { "promptpay" };

    private final String appName;

    private final Context context;
    private ContentResolver resolver;

    public final String deleteOnlineCard(final String cardId) {
        Log.d("mymy updateOnlineCard", cardId + ";delete");
        try {
            final JSONObject json = queryJson("/v2_update_card", actionKeys, new String[]{cardId, "delete"});
            // Local tables change only when the server reports Success. The server's msg is
            // returned either way.
            if (json.getString("msg").contentEquals("Success")) {
                final ContentValues values = new ContentValues();
                values.put("subscribed", "N");
                // The online row is kept and only marked unsubscribed, so the card still shows in
                // the online list.
                final int updateOnline = resolver.update(CardProvider.CARDS_ONLINE_URI, values, "_id LIKE ?", new String[]{cardId});
                Log.d("mymy update onlineCard", "num=" + updateOnline);
                resolver.notifyChange(CardProvider.CARDS_ONLINE_URI, null);
                final Cursor cursor1 = resolver.query(CardProvider.CARDS_URI, new String[]{"category"}, "card_id LIKE ? ", new String[]{cardId},null);
                if (cursor1.moveToNext()) {
                    final String category = cursor1.getString(cursor1.getColumnIndex("category"));
                    final Cursor cursor2 = resolver.query(CardProvider.CATEGORIES_URI, new String[]{"numcard"}, "name LIKE ?", new String[]{category}, null);
                    int count = 0;
                    // If several rows match, the last one wins. No match leaves count at 0.
                    while(cursor2.moveToNext())
                        count = cursor2.getInt(cursor2.getColumnIndex("numcard"));
                    // Clamped so the count never goes negative: 3 becomes 2, and 0 stays 0.
                    final int numCard = count-1 < 0 ? 0 : count-1;

                    final ContentValues cartValues = new ContentValues();
                    cartValues.put("numcard",  numCard);
                    resolver.update(CardProvider.CATEGORIES_URI, cartValues, "name LIKE ?", new String[]{category});
                    resolver.notifyChange(CardProvider.CATEGORIES_URI, null);

                    ContextUtils.sendAction(context, ContextUtils.getStringRes(context, R.string.action_update_category));
                }
                // The card row is deleted only after its category was read above, because that
                // lookup needs the row.
                resolver.delete(CardProvider.CARDS_URI, "card_id LIKE ?",new String[]{cardId});
                resolver.notifyChange(CardProvider.CARDS_URI, null);
            }

            return json.getString("msg");
        }catch (final Exception ex){
            // Any failure, including a missing msg, returns null. Changes already made locally
            // before the failure stay.
            return null;
        }
    }

    public final void setCardStatus(final String cardId) {
        updateSubscribed(cardId, "W");
    }

    public final int syncOnlineCards(final int offset) {
        int cardsLength = 0;
        try {
            // Two values are passed for six keys: "0" lines up with category and offset with
            // offset.
            final JSONArray cardsJSONArray = queryJson("/v2_get_online_cards", cardListParams, new String[]{"0", String.valueOf(offset)}).getJSONArray("cards");
            cardsLength = cardsJSONArray.length();
            // One ContentValues is reused for every card. Each iteration puts every key again, so
            // each operation gets the same column set.
            final ContentValues cardContentValues = new ContentValues();
            final ArrayList<ContentProviderOperation> cardOperations = new ArrayList<ContentProviderOperation>();
            for (int i = 0; i < cardsLength; i++) {
                Log.d("mymy online > 0:", ";" + i);
                final JSONObject cardItem = cardsJSONArray.getJSONObject(i);
                final String cardIdStr = cardItem.getString("card_id");
                cardContentValues.put("_id", cardIdStr);
                cardContentValues.put("name", cardItem.getString("name"));
                cardContentValues.put("cat_id", cardItem.getString("cat_id"));
                cardContentValues.put("subscribed", cardItem.getString("subscribed"));
                cardContentValues.put("description", cardItem.getString("description"));
                cardContentValues.put("price", cardItem.getString("price"));
                cardContentValues.put("image", cardItem.getString("image"));
                cardContentValues.put("merchant", cardItem.getString("merchant"));
                cardContentValues.put("statusonline", cardItem.getString("status"));
                cardContentValues.put("publish", "Y");
                cardContentValues.put("has_helpdesk", 0);
                cardContentValues.put("has_shop", 0);
                // Position across pages, e.g. offset 20 and i = 2 gives ordering 22.
                cardContentValues.put("ordering", i+offset);
                // Update when the id already exists, otherwise insert. This keeps one row per
                // card_id across repeated syncs.
                final Cursor existCursor = resolver.query(CardProvider.CARDS_ONLINE_URI, new String[]{"_id"}, "_id LIKE ?", new String[]{cardIdStr}, null);
                if (existCursor != null && existCursor.getCount() > 0) {
                    cardOperations.add(ContentProviderOperation.newUpdate(CardProvider.CARDS_ONLINE_URI).withValues(cardContentValues).withSelection("_id LIKE ?", new String[]{cardIdStr}).build());
                    existCursor.close();
                } else {
                    if (existCursor != null)
                        existCursor.close();
                    cardOperations.add(ContentProviderOperation.newInsert(CardProvider.CARDS_ONLINE_URI).withValues(cardContentValues).build());
                }
            }
            // All rows go in one batch after the loop. If any card is missing a field, getString
            // throws before this line, so nothing from the page is written. cardsLength still
            // returns the full array length.
            resolver.applyBatch("com.synera.card.client.mockup", cardOperations);
        } catch (final JSONException jsonExcep) {
            jsonExcep.printStackTrace();
        } catch (final RemoteException remoteExc) {
            remoteExc.printStackTrace();
        } catch (final OperationApplicationException operAppExc) {
            operAppExc.printStackTrace();
        }catch (final Exception ex){
            ex.printStackTrace();
        }

        // Refresh the online card count of each category and the category name of its cards
        final Cursor categoryCursor = resolver.query(CardProvider.CATEGORIES_URI, new String[]{"cat_id,name"}, null, null, null);
        final ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
        while (categoryCursor != null && categoryCursor.moveToNext()) {
            final String catId = categoryCursor.getString(0);
            final String catName = categoryCursor.getString(1);
            final Cursor cardCursor = resolver.query(CardProvider.CARDS_ONLINE_URI, new String[]{"_id"}, "cat_id LIKE ?", new String[]{catId}, null);
            final int numCard = cardCursor != null ? cardCursor.getCount() : 0;
            final ContentValues categoriesContentValues = new ContentValues();
            final ContentValues cardsContentValues = new ContentValues();
            categoriesContentValues.put("numonline", numCard);
            cardsContentValues.put("category", catName);
            final ContentProviderOperation cardsOP = ContentProviderOperation.newUpdate(CardProvider.CATEGORIES_URI).withValues(categoriesContentValues).withSelection("cat_id LIKE ?", new String[]{catId}).build();
            final ContentProviderOperation cpOP = ContentProviderOperation.newUpdate(CardProvider.CARDS_ONLINE_URI).withValues(cardsContentValues).withSelection("cat_id LIKE ?", new String[]{catId}).build();
            operationList.add(cardsOP);
            operationList.add(cpOP);
        }
        try {
            resolver.applyBatch("com.synera.card.client.mockup", operationList);
        } catch (final RemoteException remoteExc) {
            remoteExc.printStackTrace();
        } catch (final OperationApplicationException operAppExc) {
            operAppExc.printStackTrace();
        }
        // Number of cards in this page. It is 0 when the request or the "cards" array failed.
        return cardsLength;
    }

    public final Bundle useCode(final String s, final String p) {
        final Bundle result = new Bundle();
        try {
            JSONObject json;
            // Without a feed id, only the code is sent.
            if (p == null)
                json = queryJson("/v2_use_code", codeFeedParams, new String[]{s});
            else
                json = queryJson("/v2_use_code", codeFeedParams, new String[]{s, p});
            final String msg = json.getString("msg");
            final String resultStr = json.getString("result");
            final String codeNormal = "200";
            // An absent code counts as "200".
            final String code = json.has("code") ? json.getString("code") : codeNormal;
            if (resultStr.contentEquals("Success")) {
                result.putString("msg", msg);
                result.putBoolean("status", true);
                if(code != null && !code.isEmpty()) {
                    // Any non-empty server code is reported as 200, whatever its value.
                    result.putInt("code", 200);
                }
                else
                    result.putInt("code", 0);
                result.putString("transaction_id", json.getString("code"));
            } else {
                result.putString("msg", msg);
                result.putBoolean("status", false);
                // Every non-Success result is reported as 404, whatever the server said.
                result.putInt("code", 404);
            }
        } catch (final Exception err) {
            err.printStackTrace();
            result.putString("msg", context.getString(R.string.MSG_NETWORK_ERROR));
            result.putBoolean("status", false);
        }
        return result;
    }

    public final Bundle usePointProduct(final String ppId, final String cardId, final String thaiId, final String creditCardId) {
        final Bundle result = new Bundle();
        try {
            JSONObject json = null;
            // The thai id and credit card id are sent only when the thai id is non-empty.
            // Otherwise the credit card id is not sent, even if given.
            if (thaiId != null && !thaiId.isEmpty())
                json = queryJson("/v2_use_point_product", linkParams, new String[]{ppId, cardId, thaiId, creditCardId});
            else
                json = queryJson("/v2_use_point_product", linkParams, new String[]{ppId, cardId});

            // addin is true only for server code 312.
            result.putBoolean("addin", false);
            if (json == null) {

                result.putBoolean("status", false);
                result.putString("msg", context.getResources().getString(R.string.MSG_NETWORK_ERROR));

                return result;
            }
            // A reply without a code throws and is reported as a network error.
            final int code = json.getInt("code");
            if (code == 200) {
                result.putBoolean("status", true);
                result.putString("card_id", json.getJSONObject("data").getString("card_id"));
                result.putString("new", json.getJSONObject("data").getString("new"));
                result.putString("now", json.getJSONObject("data").getString("now"));
                result.putString("id", json.getJSONObject("data").getString("transaction_id"));
                result.putString("remark", json.getJSONObject("data").getString("remark"));
                result.putString("msg", json.getString("msg"));
            } else if (code == 312) {
                result.putString("msg", json.getString("msg"));
                result.putBoolean("status", false);
                result.putBoolean("addin", true);
            } else {
                result.putString("msg", json.getString("msg"));
                result.putBoolean("status", false);
            }
        } catch (final JSONException err) {
            err.printStackTrace();
            result.putString("msg", context.getResources().getString(R.string.MSG_NETWORK_ERROR));
            result.putBoolean("status", false);
        } catch (final Exception err) {
            result.putString("msg", context.getResources().getString(R.string.MSG_NETWORK_ERROR));
            result.putBoolean("status", false);
        }
        return result;
    }

    public final Bundle getNews() {
        final Context ctx = this.context;
        final Bundle result = new Bundle();
        try {
            final JSONObject json = queryJson("/v2_get_news", emptyArgs, null);
            if (json != null && json.getString("msg").contentEquals("OK")) {
                result.putString("msg", "OK");

                final JSONArray jsonNews = json.getJSONArray("news");
                Log.d("mymy getnews", jsonNews.length() + ";");

                final int cnt = jsonNews.length();
                if (cnt > 0) {
                    final ContentValues values = new ContentValues();
                    final ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();

                    // Walks the array backwards, so the last server item is inserted first.
                    for (int j = cnt-1; j >= 0; j--) {
                        final JSONObject jsonObject = jsonNews.getJSONObject(j);
                        values.put("card_id", jsonObject.getString("card_id"));
                        values.put("card_name", jsonObject.getString("card_name"));
                        // A non-numeric created value throws NumberFormatException. That is not a
                        // JSONException, so it is not caught below and leaves getNews.
                        values.put("created", Integer.valueOf(jsonObject.getString("created")));
                        values.put("img_path", jsonObject.getString("img_path"));
                        values.put("link", jsonObject.getString("link"));
                        values.put("news_id", jsonObject.getString("news_id"));
                        values.put("size", jsonObject.getString("size"));
                        values.put("type", jsonObject.getString("type"));

                        ContentProviderOperation op = ContentProviderOperation.newInsert(CardProvider.NEWS_URI).withValues(values).build();
                        operationList.add(op);
                    }

                    try {
                        // The old news is cleared only when the reply has items, so an empty list
                        // keeps what is stored. If the batch then fails, the table stays empty.
                        resolver.delete(CardProvider.NEWS_URI, null, null);
                        Log.d("mymy getnews insert", operationList.size() + ";");
                        resolver.applyBatch("com.synera.card.client.mockup", operationList);
                    } catch (RemoteException remoteExc) {
                        remoteExc.printStackTrace();
                    } catch (OperationApplicationException operAppExc) {
                        operAppExc.printStackTrace();
                    }
                }
                // Status is true even when the local batch failed.
                result.putBoolean("status", true);
                return result;
            }
            if (json == null) {
                result.putString("msg", ctx.getResources().getString(R.string.MSG_NETWORK_ERROR));
                result.putBoolean("status", false);
                return result;
            }
            result.putString("msg", json.getString("msg"));
            result.putBoolean("status", false);
        } catch (JSONException e) {
            result.putString("msg", ctx.getResources().getString(R.string.MSG_NETWORK_ERROR));
            result.putBoolean("status", false);
            e.printStackTrace();
        }
        return result;
    }

    public final JSONObject fetchJson(final String url) {
        final z_2.a_2 builder = new z_2.a_2();
        builder.b(TimeUnit.MINUTES);
        builder.z(TimeUnit.MINUTES);
        builder.y(15L, TimeUnit.MINUTES);
        try {
            final z_2 client = new z_2(builder);
            final b0_2.a_2 requestBuilder = new b0_2.a_2();
            requestBuilder.i(url);
            // For example, app name Cards and version 1.0 give "Android;Cards;1.0;".
            requestBuilder.c("User-Agent", "Android;" + appName + ";" + ContextUtils.getVersionName(context) + ";");
            final g0 response = client.b(requestBuilder.b()).execute();

            // Any other response, and any IO or parse error, returns null.
            if (response.i())
                return new JSONObject(response.a().e());
        } catch (IOException e) {
            e.printStackTrace();
        }catch (JSONException excep) {
            excep.printStackTrace();
        }
        return null;
    }

    public final long getHelpdeskMessage(final long timestamp, final String cardId) {
        final HelpdeskApi helpdeskApi = new HelpdeskApi(context, ApiConfig.HELPDESK);
        HelpdeskApi.HelpdeskResponse response;
        long updatedTimeStamp = -1;
        Log.d("mymy get MSG", String.valueOf(timestamp));
        // A negative timestamp omits it, asking for messages without a starting time.
        if (timestamp < 0)
            response = helpdeskApi.request("api/helpdesk/getmsg", HelpdeskApi.cardKeys, new String[] { cardId });
        else
            response = helpdeskApi.request("api/helpdesk/getmsg", HelpdeskApi.cardKeys, new String[] { cardId, String.valueOf(timestamp) });

        final JSONObject json = response.json;
        if (response.success) {
            try {
                // The flag is true for 0 as well as negative values, even though 0 is still sent
                // as a timestamp.
                updatedTimeStamp = helpdeskApi.saveMessages(json.getJSONArray("result"), cardId, timestamp > 0 ? false : true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // -1 when the request failed or the result could not be parsed.
        return updatedTimeStamp;
    }
}
