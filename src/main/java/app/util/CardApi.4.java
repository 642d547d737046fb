package app.util;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;
import com.synera.cards.client.models.CartUpdateResponse;
import com.synera.cards.client.models.CreditTransaction;
import com.synera.cards.client.models.CreditsPrice;
import com.synera.cards.client.models.CreditsPriceResponse;
import com.synera.cards.client.models.CreditsTransactionResponse;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.services.CardSyncAdapterService;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the card server endpoints. Each key array below is paired by position with the values
 * array passed to queryJson, so a key's index must match the index of its value.
 */
public final class CardApi {
    private static final String[] updateParams = {"update", "lat", "lon"};
    private static final String[] shareParams = {"card_id", "app", "to", "from"};
    private static final String[] cardFilterOffsetParams = {"card_id", "filter", "offset"};
    private static final String[] dateRangeKeys = {"to", "from"};
    private static final String[] emptyArgs = new String[0];
    private static final String[] actionKeys = {"card_id", "action"};
    private static final String[] appInfoKeys = {"version", "os", "custom_id"};
    private static final String[] pushParams = {"service", "push_token", "custom_id"};
    private static final String[] loginParams = {"access_token", "user", "service", "model", "device_name", "os_version", "appid"};
    private static final String[] serialCardKeys = {"serial", "card_id"};
    private static final String[] cardCdidParams = {"card_id", "cdid"};
    private static final String[] cdidOnlyParams = {"card_id", "cdid"};
    private static final String[] promptPayParams = {"promptpay"};
    public static final SparseArray<String> codeNames = new SparseArray<String>();
    private final String[] searchParams = {"card_id", "offset", "keyword"};
    private final String[] purchaseParams = {"card_id", "product_id", "amount", "time"};
    private final String[] orderKeys = {"card_id", "note", "payment_method", "shipping_method", "return_uri", "shipping_address", "order_id"};
    private final String[] orderParams = {"card_id", "note", "payment_method", "shipping_method", "return_uri", "order_id"};
    private final String baseUrl;
    private final Context context;
    private ContentResolver resolver;

    /**
     * Asks the server to unlike a feed and, only if the reply has status true, clears both liked
     * and the pending mliked flag locally. A failed call leaves mliked set, so a later full
     * refresh in getFeeds sends it again.
     */
    public final Bundle unlikeFeed(String feedId) {
        Bundle bundle = this.updateFeed(feedId, "unlike");
        if (bundle.getBoolean("status")) {
            ContentValues values = new ContentValues();
            values.put("liked", 0);
            values.put("mliked", 0);
            // The match uses LIKE, so % or _ in a feed id act as wildcards and can touch more than
            // one row.
            this.context.getContentResolver().update(CardProvider.FEEDS_URI, values, "feed_id like ? ", new String[]{feedId});
        }

        return bundle;
    }

    /**
     * Loads the purchasable credit packages. Status is true only for code 200. A null reply or any
     * missing or mistyped field gives the network error message, and then data is never set.
     */
    public final CreditsPriceResponse getCreditsPrice(String cardId, String cdid) {
        Context context = this.context;
        CreditsPriceResponse response = new CreditsPriceResponse();

        try {
            JSONObject result = this.queryJson("/v2_get_credits_price", cdidOnlyParams, new String[]{cardId, cdid});
            if (result != null) {
                response.code = result.getInt("code");
                if (response.code == 200) {
                    ArrayList<CreditsPrice> prices = new ArrayList<CreditsPrice>();
                    JSONArray data = result.getJSONArray("data");
                    // An empty or absent list still counts as success, with an empty data list.
                    if (data != null && data.length() > 0) {
                        int length = data.length();

                        for (int index = 0; index < length; ++index) {
                            CreditsPrice price = new CreditsPrice();
                            JSONObject item = data.getJSONObject(index);
                            price.cdpid = item.getString("cdpid");
                            price.card_id = item.getString("card_id");
                            price.cdid = item.getString("cdid");
                            price.name = item.getString("name");
                            price.currency = item.getString("currency");
                            price.credit_value = item.getDouble("credit_value");
                            // Only the exact string "Y" allows buying; "y" or "yes" give false.
                            price.canbuy = item.getString("canbuy").contentEquals("Y");
                            if (item.has("gateway")) {
                                JSONArray gateways = item.getJSONArray("gateway");
                                // Both flags start false and are set only by exact, case-sensitive
                                // gateway names, so an empty gateway array allows neither gateway.
                                price.usingline = false;
                                price.usingomise = false;
                                int gatewayCount = gateways.length();

                                for (int gatewayIndex = 0; gatewayIndex < gatewayCount; ++gatewayIndex) {
                                    String gateway = gateways.getString(gatewayIndex);
                                    if (gateway.contentEquals("LINE")) {
                                        price.usingline = true;
                                    }

                                    if (gateway.contentEquals("Omise")) {
                                        price.usingomise = true;
                                    }
                                }
                            } else {
                                // Without a gateway list, only LINE is offered
                                price.usingline = true;
                                price.usingomise = false;
                            }

                            price.price = item.getDouble("price");
                            prices.add(price);
                        }
                    }

                    response.status = true;
                    response.data = prices;
                } else {
                    response.status = false;
                    response.msg = result.getString("msg");
                }
            } else {
                response.status = false;
                response.msg = context.getResources().getString(com.synera.cards.client.R.string.MSG_NETWORK_ERROR);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            response.status = false;
            response.msg = context.getResources().getString(com.synera.cards.client.R.string.MSG_NETWORK_ERROR);
        }

        return response;
    }

    /**
     * Sends pending local card changes to the server in three passes: pin, unpin and delete flags,
     * then notification state, then hidden state. Each call is made on its own; a JSON failure is
     * logged and the loop goes on to the next card.
     */
    public final void syncCardFlags() {
        Log.d("mymy updateCard", "yoyo updatecard");
        this.resolver = this.context.getContentResolver();
        // Rows with a null or empty flag are skipped. Flags other than U, P or D match no action
        // and send nothing.
        Cursor cursor = this.resolver.query(CardProvider.CARDS_URI, new String[]{"card_id", "flag", "mnoti", "mhide"}, "flag is not null and flag != \'\' ", (String[]) null, (String) null);
        String cardId;
        int state;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String flag = cursor.getString(cursor.getColumnIndex("flag"));
                cardId = cursor.getString(cursor.getColumnIndex("card_id"));
                Log.d("mymy update card before", cardId + ";" + flag);
                String action = null;
                if (flag.contentEquals("U")) {
                    action = "unpin";
                } else if (flag.contentEquals("P")) {
                    action = "pin";
                } else if (flag.contentEquals("D")) {
                    action = "delete";
                }

                if (action != null) {
                    try {
                        Log.d("mymy update card action", cardId + ";" + action);
                        this.queryJson("/v2_update_card", actionKeys, new String[]{cardId, action});
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // mnoti: 1 = notifications turned off locally, 2 = turned on
        cursor = this.resolver.query(CardProvider.CARDS_URI, new String[]{"card_id", "mnoti"}, "mnoti != 0", (String[]) null, (String) null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                cardId = cursor.getString(cursor.getColumnIndex("card_id"));
                // Values other than 1 or 2 send nothing.
                state = cursor.getInt(cursor.getColumnIndex("mnoti"));

                try {
                    Log.d("mymy update card action", cardId + ";noti;" + state);
                    if (state == 1) {
                        this.queryJson("/v2_update_card", actionKeys, new String[]{cardId, "nonoti"});
                    } else if (state == 2) {
                        this.queryJson("/v2_update_card", actionKeys, new String[]{cardId, "noti"});
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // mhide: 1 = unhidden locally, 2 = hidden
        cursor = this.resolver.query(CardProvider.CARDS_URI, new String[]{"card_id", "mhide"}, "mhide != 0", (String[]) null, (String) null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                cardId = cursor.getString(cursor.getColumnIndex("card_id"));
                state = cursor.getInt(cursor.getColumnIndex("mhide"));

                try {
                    if (state == 1) {
                        this.queryJson("/v2_update_card", actionKeys, new String[]{cardId, "unhide"});
                    } else if (state == 2) {
                        this.queryJson("/v2_update_card", actionKeys, new String[]{cardId, "hide"});
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Loads the credit balance and history for one card. The data object and every listed field
     * are required; any missing field ends in the network error message with no partial history.
     */
    public final CreditsTransactionResponse getCreditsUsage(String cardId, String cdid) {
        Context context = this.context;
        CreditsTransactionResponse response = new CreditsTransactionResponse();

        try {
            JSONObject result = this.queryJson("/v2_get_credits_usage", cardCdidParams, new String[]{cardId, cdid});
            if (result != null) {
                response.code = result.getInt("code");
                if (response.code == 200) {
                    ArrayList<CreditTransaction> transactions = new ArrayList<CreditTransaction>();
                    JSONObject data = result.getJSONObject("data");
                    response.now = data.getDouble("now");
                    response.expiring = data.getInt("expiring");
                    JSONArray history = data.getJSONArray("history");
                    int length = history.length();

                    for (int index = 0; index < length; ++index) {
                        JSONObject item = history.getJSONObject(index);
                        CreditTransaction transaction = new CreditTransaction();
                        transaction.transaction_id = item.getString("transaction_id");
                        transaction.amount = item.getDouble("amount");
                        transaction.name = item.getString("name");
                        transaction.at = item.getLong("at");
                        transactions.add(transaction);
                    }

                    response.history = transactions;
                    response.status = true;
                } else {
                    response.status = false;
                    response.msg = result.getString("msg");
                }
            } else {
                response.status = false;
                response.msg = context.getResources().getString(com.synera.cards.client.R.string.MSG_NETWORK_ERROR);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            response.status = false;
            response.msg = context.getResources().getString(com.synera.cards.client.R.string.MSG_NETWORK_ERROR);
        }

        return response;
    }

    /**
     * Changes the quantity of one product in the cart and returns the whole cart. The result is
     * not checked for null here. A null reply, a missing field or any other exception is caught
     * below and reported as "No Connection".
     */
    public final CartUpdateResponse updateCart(int amount, long time, String cardId, String productId) {
        CartUpdateResponse response = new CartUpdateResponse();

        try {
            JSONObject result = this.queryJson("/v2_shop_updatecart", this.purchaseParams, new String[]{cardId, productId, String.valueOf(amount), String.valueOf(time)});
            response.code = result.getInt("code");
            if (response.code == 200) {
                JSONObject data = result.getJSONObject("data");
                response.status_cart = data.getString("status");
                response.status_name = data.getString("status_name");
                response.status_remark = data.getString("status_remark");
                response.currency = data.getString("currency");
                // The total is narrowed to float, so very large or very precise prices lose
                // digits.
                response.total_price = (float) data.getDouble("total_price");
                response.noted = data.getString("noted");
                response.id = data.getString("id");
                response.card_id = data.getString("card_id");
                response.updated = data.getLong("updated");
                response.status = true;
                // The method lists are parsed before the chosen methods are picked, because each
                // pick is made from the matching parsed list.
                response.paymentMethods = parsePaymentMethods(data);
                response.shipmentMethods = parseShipmentMethods(data);
                response.shipment_address = data.getString("shipping_address");
                response.shipment_fee = data.getDouble("shipping_fee");
                response.shipment_name = data.getString("shipping_name");
                String method = data.getString("payment_method");
                response.payment_method = pickPaymentMethod(method, response.paymentMethods);
                method = data.getString("shipping_method");
                response.shipment_method = pickShipmentMethod(method, response.shipmentMethods);
                response.customerDetail = parseCustomer(data);
                response.orders = parseOrders(data);
            } else {
                response.status = false;
                response.msg = result.getString("msg");
            }
        } catch (Exception e) {
            e.printStackTrace();
            response.status = false;
            response.msg = "No Connection";
        }

        return response;
    }

    /**
     * Fetches one page of feeds of the given type for a card and stores them. On success the
     * bundle carries status, MSG "OK", code, length (the number of feeds received) and to (the
     * oldest created value, for the next page). On failure it carries status false and MSG, plus
     * code when the server sent a message other than OK.
     */
    public final Bundle getFeeds(int feedType, long to, long from, String cardId) {
        Bundle bundle = new Bundle();
        Uri uri = uriForTask(feedType);
        Uri cardsUri = CardProvider.CARDS_URI;
        Log.d("mymy getFeeds", feedType + ";" + cardId);
        String[] params = shareParams;
        JSONObject result;
        // A paging call when either bound is positive. The full refresh below sends only the card
        // id and app name against the same four-key list.
        if (to > 0L || from > 0L) {
            try {
                result = this.queryJson("/v2_get_feeds", params, new String[]{cardId, getAppTypeName(feedType), String.valueOf(to), String.valueOf(from)});
            } catch (JSONException e) {
                bundle.putBoolean("status", false);
                bundle.putString("MSG", e.getMessage());
                return bundle;
            }
        } else {
            // Full refresh: push pending local deletes and likes first
            try {
                // Rows marked D locally have their like state cleared before the fetch.
                Cursor cursor = this.resolver.query(uri, new String[]{"card_id", "feed_id"}, "card_id like ? and status = \'D\'", new String[]{cardId}, "created desc");
                if (cursor != null) {
                    Log.d("mymy getFeeds has delete", String.valueOf(cursor.getCount()));

                    while (cursor.moveToNext()) {
                        cursor.getString(cursor.getColumnIndex("card_id"));
                        this.clearLikeState(cursor.getString(cursor.getColumnIndex("feed_id")));
                    }
                }

                // mliked 2 sends a like; any other positive value sends an unlike.
                cursor = this.resolver.query(uri, new String[]{"card_id", "feed_id", "mliked"}, "card_id like ? and mliked > 0", new String[]{cardId}, "created desc");
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        if (cursor.getInt(cursor.getColumnIndex("mliked")) == 2) {
                            this.likeFeed(cursor.getString(cursor.getColumnIndex("feed_id")));
                        } else {
                            this.unlikeFeed(cursor.getString(cursor.getColumnIndex("feed_id")));
                        }
                    }
                }
            } catch (Exception ex) {
            }

            // Any failure while sending local changes is swallowed above, so the fetch still runs.
            try {
                result = this.queryJson("/v2_get_feeds", params, new String[]{cardId, getAppTypeName(feedType)});
            } catch (JSONException e) {
                bundle.putBoolean("status", false);
                bundle.putString("MSG", e.getMessage());
                return bundle;
            }
        }

        Context context = this.context;
        if (result == null) {
            bundle.putBoolean("status", false);
            bundle.putString("MSG", context.getResources().getString(com.synera.cards.client.R.string.MSG_NETWORK_ERROR));
            return bundle;
        } else {
            try {
                // Success depends on msg being exactly "OK", not on code. code defaults to 200
                // when absent. A missing msg throws and is reported with the exception message.
                String message = result.getString("msg");
                int code = 200;
                if (result.has("code")) {
                    code = result.getInt("code");
                }

                if (!message.contentEquals("OK")) {
                    bundle.putBoolean("status", false);
                    bundle.putString("MSG", message);
                    bundle.putInt("code", code);
                    return bundle;
                } else {
                    if (result.has("unread_apps")) {
                        ContentValues unreadValues = new ContentValues();
                        int unreadTotal = 0;
                        JSONObject unreadApps = result.getJSONObject("unread_apps");
                        if (unreadApps.has("feed")) {
                            try {
                                int count = unreadApps.getInt("feed");
                                unreadTotal += count;
                                unreadValues.put("unread_app_feeds", count);
                            } catch (Exception e) {
                                unreadValues.put("unread_app_feeds", 0);
                            }
                        } else {
                            unreadValues.put("unread_app_feeds", 0);
                        }

                        if (unreadApps.has("helpdesk")) {
                            try {
                                int count = unreadApps.getInt("helpdesk");
                                unreadTotal += count;
                                unreadValues.put("unread_app_helpdesk", count);
                            } catch (Exception e) {
                                unreadValues.put("unread_app_helpdesk", 0);
                            }
                        } else {
                            unreadValues.put("unread_app_helpdesk", 0);
                        }

                        // For type 0, feed unread counts are kept only when to and from are both
                        // 1. Example: feed 3, helpdesk 2 with to = from = 1 gives unread_feeds 5.
                        // With to = 0 it gives unread_app_feeds 0 and unread_feeds 0, while
                        // unread_app_helpdesk stays 2.
                        if (feedType == 0 && (to != 1L || from != 1L)) {
                            unreadValues.put("unread_app_feeds", 0);
                            unreadTotal = 0;
                        }

                        unreadValues.put("unread_feeds", unreadTotal);

                        try {
                            // Failures writing the unread counts are ignored so the feeds are
                            // still stored.
                            this.resolver.update(cardsUri, unreadValues, "card_id like ?", new String[]{cardId});
                        } catch (Exception ex) {
                        }
                    }

                    ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                    ContentValues values = new ContentValues();
                    JSONObject feed;
                    JSONArray feeds = result.getJSONArray("feeds");
                    int length = feeds.length();
                    // Cached rows for this card are wiped only on a first page (to == 0) that
                    // returned at least one feed. An empty reply keeps the old rows.
                    if (to == 0L && length > 0) {
                        this.resolver.delete(uri, "card_id like ?", new String[]{cardId});
                    }

                    // Tracks the smallest created value, returned as "to". Example: created 1700,
                    // 1650, 1690 gives to = 1650. No feeds gives 0.
                    Long oldestCreated = null;

                    for (int index = 0; index < length; ++index) {
                        feed = feeds.getJSONObject(index);
                        values.put("card_id", cardId);
                        String feedId = feed.getString("feed_id");
                        values.put("feed_id", feed.getString("feed_id"));
                        values.put("detail", feed.getString("detail"));
                        long created = feed.getInt("created");
                        if (feedType == 0) {
                            // nanoTime grows with each call, so later feeds in the reply get
                            // larger pin values, in reply order.
                            values.put("pin", System.nanoTime());
                        }

                        if (oldestCreated == null || created < oldestCreated) {
                            oldestCreated = created;
                        }

                        String type = feed.getString("type");
                        values.put("created", created);
                        values.put("expired", feed.getInt("expired"));
                        values.put("link", feed.getString("link"));
                        values.put("status", feed.getString("status"));
                        values.put("type", type);
                        values.put("readed", feed.getString("be_read"));
                        values.put("image_url", feed.getString("image"));
                        values.put("source_id", feed.getString("source_id"));
                        if (feedType == 0 && type.contentEquals("post")) {
                            // The like and comment counts are stored as they are, but the flags
                            // become 0 or 1 from whether those counts are positive.
                            values.put("liked", feed.getInt("liked") > 0 ? 1 : 0);
                            values.put("commented", feed.getInt("commented") > 0 ? 1 : 0);
                            values.put("like_count", feed.getInt("like_count"));
                            values.put("comment_count", feed.getInt("comment_count"));
                        }

                        if (feedType == 2) {
                            values.put("begin_date", feed.getLong("begin_date"));
                            values.put("used", feed.getLong("used"));
                            values.put("limit_no", feed.getLong("limit_no"));
                            // Stored as true only for the exact string "Y".
                            values.put("limited", feed.getString("limited").contentEquals("Y"));
                            values.put("useflag", weekdayMask(feed.getJSONArray("usable_day")));
                        }

                        // Update an existing row and also try an insert for new ones
                        operations.add(ContentProviderOperation.newUpdate(uri).withSelection("feed_id like ?", new String[]{feedId}).withValues(values).build());
                        operations.add(ContentProviderOperation.newInsert(uri).withValues(values).build());
                    }

                    // The update and insert pairs run as one batch under this authority string. A
                    // provider failure lands in the RemoteException or
                    // OperationApplicationException handlers.
                    this.resolver.applyBatch("com.synera.card.client.mockup", operations);
                    this.resolver.notifyChange(uri, null);
                    bundle.putInt("length", length);
                    bundle.putLong("to", oldestCreated == null ? 0L : oldestCreated);
                    bundle.putBoolean("status", true);
                    bundle.putString("MSG", "OK");
                    bundle.putInt("code", code);
                    return bundle;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                bundle.putBoolean("status", false);
                bundle.putString("MSG", "No Connection");
                // The unread counts may already have been written above before the batch failed,
                // so the badge is refreshed from them.
                CardSyncAdapterService.updateUnreadBadge(context);
                return bundle;
            } catch (OperationApplicationException e) {
                e.printStackTrace();
                bundle.putBoolean("status", false);
                bundle.putString("MSG", "No Connection");
                CardSyncAdapterService.updateUnreadBadge(context);
                return bundle;
            } catch (JSONException e) {
                e.printStackTrace();
                bundle.putBoolean("status", false);
                bundle.putString("MSG", e.getMessage());
                return bundle;
            }
        }
    }
}
