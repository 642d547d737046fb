package app.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.synera.cards.client.R;
import com.synera.cards.client.models.CartOrder;
import com.synera.cards.client.models.CartUpdateResponse;
import com.synera.cards.client.models.OnlineCard;
import com.synera.cards.client.models.Response;
import com.synera.cards.client.models.Rewards;
import com.synera.cards.client.models.ShopCategory;
import com.synera.cards.client.providers.CardProvider;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// API client that talks to the cards server and stores results.
public final class CardApi {

    // endpoint -> parameter names
    private static final String[] shareParams = {"card_id", "app", "to", "from"};
    /**
     * The names in each array fix the order in which values must be passed; calls may supply fewer
     * values than names.
     */
    private static final String[] cardFilterOffsetParams = {"card_id", "filter", "offset"};
    private static final String[] feedActionParams = {"feed_id", "action", "comment", "image"};
    private static final String[] listKeywordParams = {"category", "offset", "keyword", "lat", "lon"};
    private static final String[] browseParams = {"category", "offset", "mode", "lat", "lon"};
    private static final String[] categoryListParams = {"category", "offset", "keyword", "mode", "lat", "lon"};
    private static final String[] categoryModeListParams = {"category", "offset", "mode", "lat", "lon"};
    private static final String[] cardIdParams = {"card_id"};
    private static final String[] loginParams = {"access_token", "user", "service", "model", "device_name", "os_version", "appid"};
    private static final String[] cardFilterParams = {"card_id", "filter"};
    private static final String[] linkParams = {"pp_id", "card_id", "thaiid", "creditcardid"};
    private static final String[] subscribeParams = {"card_id", "totp", "level"};
    private static final String[] serialCardParams = {"serial", "card_id"};
    private static final String[] pointTicketParams = {"serial", "card_id"};
    private static final String[] cardIdOnlyParams = {"card_id"};
    private static final String[] giftParams = {"pid", "to", "from"};
    private static final String[] cardOnlyParams = {"card_id"};
    private static final String[] bindReferrerParams = {"card_id", "referrer_code"};
    private static final String[] barcodeParams = {"card_id", "card_barcode", "profile"};
    private static final String[] barcodeKeys = {"card_id", "card_barcode"};
    private static final String[] customUpdatedParams = {"custom_id", "updated"};
    private static final String[] cardDetailParams = {"card_id"};
    private static final String[] promptPayParams = {"promptpay"};

    private final Context context;
    /**
     * These lists are per instance, unlike the static ones above, but are used the same way.
     */
    private final String[] searchParams = {"card_id", "offset", "keyword"};
    private final String[] cardOffsetParams = {"card_id", "offset"};
    private final String[] purchaseParams = {"card_id", "product_id", "amount", "time"};
    private final String[] shopOrdersParams = {"card_id"};
    private final String[] orderDetailParams = {"card_id", "order_id", "qr"};
    private final String[] cardIdInstanceParams = {"card_id"};
    private ContentResolver resolver;

    /**
     * Returns a bundle whose "status" is false on no reply or a parse error. On success it also
     * carries "self" and "subscribed".
     */
    public final Bundle fetchCardDetail(String cardId) {
        Bundle bundle = new Bundle();
        try
        {
            JSONObject obj = queryJson("/v2_get_online_card_detail",cardIdParams,new String[]{cardId});
            if (obj == null) {
                bundle.putBoolean("status", false); // connection fail
                return bundle;
            }

            // Every required key is read with getString before anything is written, so a missing
            // key throws, returns status false and leaves the stored card untouched.
            ContentValues cv = new ContentValues();
            cv.put("benefits", obj.getString("benefits"));
            cv.put("cat_id", obj.getString("cat_id"));
            cv.put("code", obj.getString("code"));
            cv.put("created", obj.getString("created"));
            cv.put("description", obj.getString("description"));
            cv.put("expired", obj.getString("expired"));
            cv.put("greeting_msg", obj.getString("greeting_msg"));
            cv.put("merchant_name", obj.getString("merchant_name"));
            cv.put("merchant_tel", obj.getString("merchant_tel"));
            cv.put("merchant_url", obj.getString("merchant_url"));
            cv.put("mid", obj.getString("mid"));
            cv.put("name", obj.getString("name"));
            cv.put("need_verify", obj.getString("need_verify"));
            cv.put("period", obj.getString("period"));
            cv.put("image", obj.getString("image"));
            cv.put("price", obj.getString("price"));
            cv.put("status", obj.getString("status"));
            // A missing subscribed flag is stored as "N", and the bundle below reports false for
            // it.
            if (obj.has("subscribed"))
                cv.put("subscribed", obj.getString("subscribed"));
            else
                cv.put("subscribed", "N");
            cv.put("updated", obj.getString("updated"));
            cv.put("ooi_id", obj.getString("ooi_id"));
            cv.put("tags", obj.getString("tags"));
            cv.put("img_updated", obj.getString("img_updated"));
            cv.put("publish",obj.getString("publish"));

            // self_subscribe is stored as 1 or 0, and only the exact text "Y" counts as 1.
            if (obj.getString("self_subscribe").contentEquals("Y")) {
                cv.put("self_subscribe", 1);
            } else {
                cv.put("self_subscribe", 0);
            }
            if (obj.has("full")) {
                // The full flag is matched case-insensitively and stored under the ffull column.
                boolean isFull = obj.getString("full").equalsIgnoreCase("Y") ? true : false;
                cv.put("ffull", isFull);
            }
            if(obj.has("level_id")) {
                String level_id = obj.getString("level_id");
                // org.json returns a JSON null from getString as the text "null", so that text is
                // stored as an empty string instead.
                if (level_id == null || level_id.contentEquals("null")) level_id = "";
                Log.d("mymy level_id", level_id);
                cv.put("level_id", level_id);
            }
            if(obj.has("level")) {
                String level = obj.getString("level");
                // For level and branch the server may also send the text "false"; both that and
                // "null" are stored as empty.
                if (level == null || level.contentEquals("null") || level.contentEquals("false")) level = "";
                Log.d("mymy level", level);
                cv.put("level", level);
            }
            if(obj.has("branch")) {

                String level = obj.getString("branch");

                if (level == null || level.contentEquals("null") || level.contentEquals("false")) level = "";
                Log.d("mymy level", level);
                cv.put("branch", level);
            }

            if(obj.has("referrer_code")) {
                String refercode = obj.getString("referrer_code");
                if (refercode == null || refercode.contentEquals("null")) refercode = "";
                Log.d("mymy refercode", refercode);
                cv.put("referer_code", refercode);
            }

            if(obj.has("plastic_card_img")) {
                String pimage = obj.getString("plastic_card_img");
                if (pimage == null || pimage.contentEquals("null")) pimage = "";
                Log.d("mymy pimage", pimage);
                cv.put("plastic_card_img", pimage);
            }

            if(obj.has("plastic_back")) {
                String back = obj.getString("plastic_back");
                Log.d("mymy url plastic_back", back);
                if (back== null || back.contentEquals("null")) back = "";
                cv.put("plastic_card_back_img", back);
            }

            if(obj.has("plastic_card_no")) {
                String pcode = obj.getString("plastic_card_no");
                if (pcode == null || pcode.contentEquals("false")) pcode = "";
                Log.d("mymy refercode", pcode);
                cv.put("plastic_code", obj.getString("plastic_card_no"));
            }

            // The row id is always the requested card id, not any id from the reply.
            cv.put("_id", cardId);

            bundle.putBoolean("self", obj.getString("self_subscribe").contentEquals("Y"));

            if (obj.has("verify_code"))
                cv.put("verify_code", obj.getString("verify_code"));
            // Update first and insert only when no row matched, so a card already stored is
            // rewritten in place rather than duplicated. The match uses LIKE on the id, not
            // equality.
            int updated = resolver.update(CardProvider.CARDS_ONLINE_URI, cv, " _id like ? ", new String[]{cardId});
            if (updated < 1) {
                resolver.insert(CardProvider.CARDS_ONLINE_URI, cv);
            }
            if (obj.has("subscribed"))
                bundle.putBoolean("subscribed", obj.getString("subscribed").contentEquals("Y"));
            else
                bundle.putBoolean("subscribed", false);
            bundle.putBoolean("status", true);

            // Observers of the online-cards URI are notified only after the row has been written,
            // so they reload fresh data.
            resolver.notifyChange(CardProvider.CARDS_ONLINE_URI, null);
        } catch (JSONException e) {
            Log.d("mymy error getonline detail",e.getLocalizedMessage());
            e.printStackTrace();
            bundle.putBoolean("status", false);
        }
        return bundle;
    }

    /**
     * Returns status false with a message on a non-200 code, no reply or a parse error.
     */
    public final CartUpdateResponse getOrderDetail(String cardId, String orderId, String qr) {
        CartUpdateResponse trResp = new CartUpdateResponse();

        try {
            final JSONObject obj = queryJson("/v2_shop_getorderdetail", orderDetailParams, new String[]{cardId, orderId, qr});
            trResp.code = obj.getInt("code");
            // Any code other than 200 returns early with the server's own msg and status false.
            if (trResp.code != 200) {
                trResp.status = false;
                trResp.msg = obj.getString("msg");
                return trResp;
            }

            final JSONObject respData = obj.getJSONObject("data");
            // Data without a status is still a success, but carries no payment methods and no
            // customer detail, so callers must handle those as null.
            if (!respData.has("status")) {
                trResp.status = true;
                trResp.paymentMethods = null;
                trResp.customerDetail = null;
                return trResp;
            }

            trResp.status_cart = respData.getString("status");
            trResp.status_name = respData.getString("status_name");
            trResp.status_remark = respData.getString("status_remark");
            trResp.total_price = (float) respData.getDouble("total_price");
            trResp.currency = respData.getString("currency");
            trResp.noted = respData.getString("noted");
            trResp.id = respData.getString("id");
            trResp.updated = respData.getLong("updated");
            trResp.card_id = respData.getString("card_id");
            trResp.status = true;

            trResp.paymentMethods = parsePaymentMethods(respData);
            String paymentMethodCode = respData.getString("payment_method");
            trResp.payment_method = pickPaymentMethod(paymentMethodCode, trResp.paymentMethods);

            trResp.shipmentMethods = parseShipmentMethods(respData);
            trResp.shipment_address = respData.getString("shipping_address");
            trResp.shipment_fee = respData.getDouble("shipping_fee");
            trResp.shipment_name = respData.getString("shipping_name");
            trResp.tracking_number = respData.getString("tracking_number");
            trResp.tracking_url = respData.getString("tracking_url");
            trResp.shipment_method = pickShipmentMethod(respData.getString("shipping_method"), trResp.shipmentMethods);

            // Customer Detail.
            trResp.customerDetail = parseCustomer(respData);

            // Orders
            trResp.orders = parseOrders(respData);
        } catch (JSONException e) {
            trResp.status = false;
            trResp.msg = "No Connection";
            e.printStackTrace();
        } catch (NullPointerException e) {
            trResp.status = false;
            trResp.msg = "No Connection";
            e.printStackTrace();
        }
        return trResp;
    }

    // Get orders for a card.
    public final Response<List<CartOrder>> getCartOrders(String cardId) {
        Response<List<CartOrder>> orderListResp = new Response<List<CartOrder>>();
        try {
            JSONObject obj = queryJson("/v2_shop_getorders",shopOrdersParams,new String[]{cardId});
            // Status follows the code, but data is still parsed when the code is not 200. A reply
            // without data gives an empty list with size 0.
            orderListResp.status = obj.getInt("code") == 200;
            orderListResp.msg = obj.getString("msg");
            if (obj.has("data")) {
                JSONArray orderArray = obj.getJSONArray("data");
                int orderLenth = orderArray.length();
                ArrayList<CartOrder> cartOrders = new ArrayList<CartOrder>();
                for (int i = 0; i < orderLenth; i++) {
                    JSONObject order = (JSONObject) orderArray.getJSONObject(i);
                    CartOrder co = new CartOrder();
                    co.id = order.getString("id");
                    co.update_date = order.getLong("update_date");
                    co.status = order.getString("status");
                    co.status_name = order.getString("status_name");
                    co.image = order.getString("image");
                    co.price = (float) order.getDouble("price");
                    cartOrders.add(co);
                }
                orderListResp.data = cartOrders;
                orderListResp.size = cartOrders.size();
            } else {
                orderListResp.data = new ArrayList<CartOrder>();
                orderListResp.size = 0;
            }
        } catch (Exception e) {
            orderListResp.status = false;
            orderListResp.msg = "No Connection";
            e.printStackTrace();
        }
        return orderListResp;
    }

    /**
     * The token fills the "filter" slot of cardFilterParams. When it is null or empty, only
     * card_id is sent.
     */
    public final JSONObject getPoints(String cardId, String awsToken) throws JSONException
    {
        String[] par = cardFilterParams;
        if (awsToken != null && !awsToken.isEmpty()) {
            return queryJson("/v2_get_point",par, new String[]{cardId, awsToken});
        }
        return queryJson("/v2_get_point",par, new String[]{cardId});
    }

    public final Response<List<ShopCategory>> getProductCategories(String cardId) {
        Response<List<ShopCategory>> shopCatsResponse = new Response<List<ShopCategory>>();
        try {
            JSONObject obj = queryJson("/v2_shop_productcategory",cardIdInstanceParams,new String[]{cardId});
            if (obj.getInt("code") == 200) {
                shopCatsResponse.status = true;
                shopCatsResponse.msg = obj.getString("msg");
                // On a 200 reply without data, status is true but data stays unset.
                if (obj.has("data")) {
                    JSONArray arr = obj.getJSONArray("data");
                    List<ShopCategory> shopCategories = new ArrayList<ShopCategory>(arr.length());
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject data = arr.getJSONObject(i);
                        ShopCategory category = new ShopCategory();
                        category.id = data.getString("id");
                        category.name = data.getString("name");
                        category.product_count = data.getString("product_count");
                        category.thumbnail = data.getString("thumbnail");
                        shopCategories.add(category);
                    }
                    shopCatsResponse.data = shopCategories;
                }
            } else {
                shopCatsResponse.status = false;
                shopCatsResponse.msg = obj.getString("msg");
            }
        } catch (Exception e) {
            // This catch also covers a null reply from queryJson.
            shopCatsResponse.status = false;
            shopCatsResponse.msg = "No Connection";
        }
        return shopCatsResponse;
    }

    // Get products for you
    public final Response getProductsForYou(int offset, String cardId) {
        try {
            // The card id and offset are passed in the order of cardOffsetParams, the reverse of
            // this method's arguments.
            JSONObject obj = queryJson("/v2_get_products_foryou",cardOffsetParams,new String[]{cardId, String.valueOf(offset)});
            return parseResponse(cardId, "", true, obj);
        } catch (Exception e) {
            e.printStackTrace();
            Response rst = new Response();
            rst.status = false;
            rst.msg = "No Connection";
            return rst;
        }
    }

    // Rewards query.
    public final ArrayList<Rewards> getRewards(String card_id) {
        String card_name = "";
        // The card name comes from the local online-cards table and is copied into every reward.
        // If no row matches, the name stays empty.
        Cursor mCursor = resolver.query(CardProvider.CARDS_ONLINE_URI, new String[]{"name"}, "_id like ?", new String[]{card_id},null);
        if (mCursor != null && mCursor.getCount() > 0) {
            mCursor.moveToFirst();
            card_name = mCursor.getString(0);
        }
        try {
            JSONObject obj = queryJson("/v2_get_rewards",cardOnlyParams,new String[]{card_id});

            // Null means no reply, a code other than 200 or a parse error. A 200 reply without
            // data gives an empty list.
            if (obj == null)
                return null;
            if (obj.getInt("code") == 200) {
                ArrayList<Rewards> rewards = new ArrayList<Rewards>();
                if (obj.has("data")) {
                    JSONArray arr = obj.getJSONArray("data");
                    int len = arr.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject obj2 = (JSONObject) arr.getJSONObject(i);
                        Rewards reward = new Rewards();
                        reward.card_id = obj2.getString("card_id");
                        reward.display_amount = obj2.getString("display_amount");
                        reward.start_date = obj2.getLong("start_date");
                        reward.expire_date = obj2.getLong("expire_date");
                        reward.image_path = obj2.getString("image_path");
                        reward.name = obj2.getString("name");
                        reward.priority = obj2.getInt("priority");
                        reward.use_point = obj2.getInt("point_amount");
                        reward.remark = obj2.getString("remark");
                        reward.reward_id = obj2.getString("reward_id");
                        reward.card_name = card_name;
                        rewards.add(reward);
                    }
                }
                return rewards;
            }
            return null;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Returns null when there is no reply or any card fails to parse, and an empty list when the
     * server sends no cards, so callers can tell the two apart.
     */
    public final ArrayList<OnlineCard> getOnlineCards(int offset, String keyword, String category, boolean featured,
                                                      boolean showOnlyOnlineCards) {

        ArrayList<OnlineCard> _tmp_onlines0 = new ArrayList<OnlineCard>();
        // getting location.
        JSONObject obj = null;
        try {
            double lat = ContextUtils.getLatitude(context);
            double lon = ContextUtils.getLongitude(context);
            Log.d("mymy location", lat+","+lon);
            String[] par = null;
            // Each value array lines up by position with the parameter list chosen below. Featured
            // sends mode "featured" in the third slot and never sends a location.
            if (featured)
                par = new String[]{category, String.valueOf(offset), "featured"};
            else if (showOnlyOnlineCards && keyword != null)
                if (lat > 900 || lon > 900)
                    par = new String[]{category, String.valueOf(offset), keyword, "notown"};
                else
                    par = new String[]{category, String.valueOf(offset), keyword, "notown", String.valueOf(lat), String.valueOf(lon)};
            else
                if (lat > 900 || lon > 900)
                if (keyword != null)
                    par = new String[]{category, String.valueOf(offset), keyword};
                else
                    par = new String[]{category, String.valueOf(offset)};
            else if (keyword != null)
                par = new String[]{category, String.valueOf(offset), keyword, String.valueOf(lat), String.valueOf(lon)};
            else if (showOnlyOnlineCards)
                par = new String[]{category, String.valueOf(offset), "notown", String.valueOf(lat), String.valueOf(lon)};
            else if (offset < 0)
                    par = new String[]{category, String.valueOf(offset), "nearby", String.valueOf(lat), String.valueOf(lon)};
            else
                    par = new String[]{category, String.valueOf(offset), "all", String.valueOf(lat), String.valueOf(lon)};

            if (featured) {
                obj = queryJson("/v2_get_online_cards",browseParams, par);
            } else if (showOnlyOnlineCards && keyword != null) {
                obj = queryJson("/v2_get_online_cards",categoryListParams, par);
            } else if (keyword != null) {
                obj = queryJson("/v2_get_online_cards",listKeywordParams, par);
            } else if (showOnlyOnlineCards) {
                obj = queryJson("/v2_get_online_cards",categoryModeListParams, par);
            } else {
                obj = queryJson("/v2_get_online_cards",categoryModeListParams, par);
            }
            if (obj == null)
                return null;

            JSONArray arr = null;
            // The list may arrive under "data" or "cards"; if neither is present the result is an
            // empty list rather than null.
            if (obj.has("data"))
                arr = obj.getJSONArray("data");
            else if (obj.has("cards"))
                arr = obj.getJSONArray("cards");
            else
                arr = new JSONArray("[]");
            Log.d("mymy online len1", arr.toString());
            int len = arr.length();
            Log.d("mymy online len", len+";0");
            for (int i = 0; i < len; i++) {
                JSONObject obj2 = (JSONObject) arr.getJSONObject(i);
                OnlineCard oc = new OnlineCard();
                oc.selfSubscribe = obj2.getString("self_subscribe").contentEquals("Y");
                Log.d("mymy online > 0:",";"+i);
                oc.id = obj2.getString("card_id");
                // Order is the position across pages, e.g. offset 20 and i 2 give order 22.
                oc.order = i + offset;
                oc.name = obj2.getString("name");
                oc.description = obj2.getString("description");
                // A price that is not an integer throws NumberFormatException, which the generic
                // catch turns into a null result.
                oc.price = Integer.valueOf(obj2.getString("price"));
                oc.iconurl = obj2.getString("image");
                String subscribed = obj2.getString("subscribed");

                // subscribeStatus: 2 subscribed, 1 pending, 0 not subscribed
                if (subscribed.toUpperCase().contentEquals("Y")) {
                    oc.expireStatus = obj2.getInt("expired");
                    oc.subscribeStatus = 2;
                    oc.isSubscribed = true;
                } else if (subscribed.toUpperCase().contentEquals("W")){
                    oc.expireStatus = 0L;
                    oc.subscribeStatus = 1;
                    oc.isSubscribed = false;
                } else {
                    oc.expireStatus = obj2.getInt("expired");
                    oc.subscribeStatus = 0;
                    oc.isSubscribed = false;
                }

                // onlineStatus: 1 new, 2 hot, 3 unverified, 0 normal
                String sts = obj2.getString("status");
                if (sts.contentEquals("NEW"))
                    oc.onlineStatus = 1;
                else if (sts.contentEquals("HOT") )
                    oc.onlineStatus = 2;
                else if (sts.contentEquals("UNVERIFIED") )
                    oc.onlineStatus = 3;
                else
                    oc.onlineStatus = 0;
                String full = obj2.getString("full");
                oc.isFull = full.contentEquals("Y");
                _tmp_onlines0.add(oc);
            }
            return _tmp_onlines0;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public final String getSessionToken() {
        return findToken(context);
    }

    public final String getSessionId()
    {
        return getDeviceUuid(context);
    }

    public final Bundle commentFeed(String feed_id, String msg, String attachmentPath) {
        Bundle bundle = new Bundle();
        try {
            JSONObject obj = null;

            // Without an attachment only three values are sent, so the "image" parameter is left
            // out.
            if (attachmentPath != null) {
                Log.d("mymy image", attachmentPath);
                obj = queryJson("/v2_update_feed",feedActionParams,new String[]{feed_id, "comment", msg, attachmentPath});
            } else {
                Log.d("mymy image", "null");
                obj = queryJson("/v2_update_feed",feedActionParams,new String[]{feed_id, "comment", msg});
            }

            // Only a result of "Success" sets status true and marks the feed as commented locally.
            // Any other result leaves "status" absent, which Bundle.getBoolean reads as false.
            if (obj != null && obj.getString("result").contentEquals("Success")) {
                bundle.putBoolean("status", true);
                ContentValues cv = new ContentValues();
                cv.put("commented",1);
                resolver.update(CardProvider.FEEDS_URI, cv, " feed_id like ?", new String[]{feed_id});
            }
        } catch (JSONException e) {
            bundle.putBoolean("status", false);
            e.printStackTrace();
        }
        return bundle;
    }

    public final Bundle loginWithFacebook(String username,String userId,String token) {
        JSONObject obj = null;
        Bundle returnBundle = new Bundle();
        try {
            // Values match loginParams by position: username fills access_token, userId fills
            // user, "fb" fills service and token fills appid.
            obj = queryJson("/v2_login_third_party", loginParams, new String[]{username, userId, "fb", DeviceInfo.getDeviceModel(),
                    DeviceInfo.getBluetoothName(),DeviceInfo.getOsVersion(),token});
            Context context = this.context;
            if (obj != null) {
                String msg = obj.getString("msg");

                if(msg != null && msg.contentEquals("OK")){
                    returnBundle.putString("token", obj.getString("token"));
                    returnBundle.putString("uid", obj.getString("uid"));
                    returnBundle.putString("user", obj.getString("user"));
                    returnBundle.putBoolean("status", true);
                    // After a successful login the last-changed marker is reset to 0 and a new
                    // sync is flagged.
                    saveLastChanged(0);
                    ContextUtils.setNewSync(context, true);
                } else {
                    // On failure the "token" key carries the network error message instead of a
                    // token.
                    returnBundle.putString("token",context.getResources().getString(R.string.MSG_NETWORK_ERROR));
                    returnBundle.putBoolean("status", false);
                }
            } else {
                returnBundle.putString("token",context.getResources().getString(R.string.MSG_NETWORK_ERROR));
                returnBundle.putBoolean("status", false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            returnBundle.putBoolean("status", false);
        }
        return returnBundle;
    }

    public final Bundle getUid() {
        JSONObject obj = null;
        Bundle returnBundle = new Bundle();
        Context context = this.context;
        try {
            // No parameters are sent. Status is true only when the reply contains a uid; otherwise
            // the server's msg is passed on.
            obj = queryJson("/v2_get_uid", new String[0],new String[0]);
            if (obj == null) {
                returnBundle.putBoolean("status", false);
                returnBundle.putString("msg",context.getResources().getString(R.string.MSG_NETWORK_ERROR));
            } else {
                if (obj.has("uid")) {
                    returnBundle.putString("uid",obj.getString("uid"));
                    returnBundle.putString("msg",obj.getString("msg"));
                    returnBundle.putBoolean("status", true);
                } else {
                    returnBundle.putString("msg",obj.getString("msg"));
                    returnBundle.putBoolean("status", false);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            returnBundle.putString("msg",context.getResources().getString(R.string.MSG_NETWORK_ERROR));
            returnBundle.putBoolean("status", false);
        } catch (Exception e) {
            returnBundle.putString("msg",context.getResources().getString(R.string.MSG_NETWORK_ERROR));
            returnBundle.putBoolean("status", false);
        }
        return returnBundle;
    }

}
