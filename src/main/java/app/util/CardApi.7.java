package app.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import com.synera.cards.client.R;
import com.synera.cards.client.models.CartUpdateResponse;
import com.synera.cards.client.models.LineResponse;
import com.synera.cards.client.providers.CardProvider;

import network.ApiRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Client for the card server API: each request returns its outcome as a Bundle or a response model,
// and results that are kept locally are written through CardProvider.
public final class CardApi {
    private final Context context;
    private final String baseUrl;
    private final String deviceUuid;
    private final String appName;
    private ContentResolver resolver;

    private static final String[] shareParams = {
        "card_id", "app", "to", "from"
    };

    private static final String[] cardFilterParams = {
        "card_id", "filter", "offset"
    };

    private static final String[] couponParams = {
        "card_id", "coupon_id"
    };

    private static final String[] giftParams = { "pid", "to", "from" };

    private static final String[] commentActionParams = { "cid", "action" };

    private static final String[] cardCdidParams = { "card_id", "cdid" };

    private static final String[] cardCdidPidParams = { "card_id", "cdid", "cdpid" };

    private static final String[] promptPayParams = { "promptpay" };

    public static final SparseArray<String> stringTable = new SparseArray<>();

    private final String[] searchParams = { "card_id", "offset", "keyword" };

    private final String[] offsetParams = { "card_id", "offset" };

    private final String[] categorySearchParams = { "card_id", "offset", "category", "keyword" };

    private final String[] tryParams = { "card_id", "fortry" };

    private final String[] cartItemParams = { "card_id", "product_id", "amount", "time" };

    private final String[] cardIdParams = { "card_id" };

    public final Bundle likeFeed(String feedId) {
        Bundle bundle = updateFeed(feedId, "like");
        if (bundle.getBoolean("status")) {
            ContentResolver resolver2 = context.getContentResolver();
            Uri feedUri = CardProvider.o;
            ContentValues values = new ContentValues();
            values.put("liked", 1);
            values.put("mliked", 0);
            resolver2.update(feedUri, values, "feed_id like ? ", new String[]{feedId});
        }
        return bundle;
    }

    public final Bundle loadPostComments(String feedId, long latestTime) {
        Context ctx = context;
        JSONObject response = null;
        Bundle bundle = new Bundle();
        String[] params = giftParams;
        try {
            if (latestTime > 0L) {
                String[] values = { feedId, String.valueOf(latestTime) };
                response = queryJson("/v2_get_post_comments", params, values);
            } else {
                deleteFeedComments(feedId);
                String[] values = { feedId };
                response = queryJson("/v2_get_post_comments", params, values);
            }
            if (response == null) {
                bundle.putBoolean("status", false);
                bundle.putString("msg", ctx.getResources().getString(R.string.MSG_NETWORK_ERROR));
                return bundle;
            }
            String msg = response.getString("msg");
            Log.d("mymy msg getpostcomment", msg);
            if (!msg.contentEquals("OK")) {
                bundle.putString("msg", msg);
                bundle.putBoolean("status", false);
                return bundle;
            }
            if (latestTime <= 0L) {
                resolver.delete(CardProvider.y, " feed_id like ?", new String[]{feedId});
            }
            bundle.putBoolean("status", true);
            bundle.putString("msg", msg);
            JSONArray comments = response.getJSONArray("comments");
            int size = comments.length();
            int commentCount = response.getInt("comment_count");
            int likeCount = response.getInt("like_count");
            ContentValues feedValues = new ContentValues();
            feedValues.put("like_count", likeCount);
            feedValues.put("comment_count", commentCount);
            resolver.update(CardProvider.o, feedValues, " feed_id like ?", new String[]{feedId});
            long min = -1L;
            long max = -1L;
            for (int i = 0; i < size; i++) {
                JSONObject comment = comments.getJSONObject(i);
                ContentValues values = new ContentValues();
                long created = Long.valueOf(comment.getString("created")).longValue();
                if (min < 0L || min > created) {
                    min = created;
                }
                if (max < 0L || max < created) {
                    max = created;
                }
                values.put("_id", Integer.valueOf(comment.getString("cid")));
                values.put("comment", comment.getString("comment"));
                values.put("name", comment.getString("name"));
                values.put("created", Long.valueOf(created));
                values.put("image", comment.getString("image"));
                values.put("feed_id", feedId);
                values.put("uid", comment.getString("uid"));
                int updated = resolver.update(CardProvider.y, values, " _id like ?", new String[]{comment.getString("cid")});
                Log.d("mymy data", ";" + updated);
                if (updated < 1) {
                    resolver.insert(CardProvider.y, values);
                }
            }
            bundle.putLong("min", min);
            bundle.putLong("max", max);
            return bundle;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
        }
        bundle.putString("msg", ctx.getResources().getString(R.string.MSG_NETWORK_ERROR));
        bundle.putBoolean("status", false);
        return bundle;
    }

    public final LineResponse placeLineOrder(String cardId, String note, String shippingAddress, String paymentMethod, String shippingMethod, String orderId) {
        LineResponse response = new LineResponse();
        try {
            JSONObject json;
            if (orderId != null && !orderId.isEmpty()) {
                if (shippingAddress != null && !shippingAddress.isEmpty()) {
                    String[] values = { cardId, note, paymentMethod, shippingMethod, "", shippingAddress, orderId };
                    json = queryJson("/v2_shop_placeorder", orderKeys, values);
                } else {
                    String[] values = { cardId, note, paymentMethod, shippingMethod, "", orderId };
                    json = queryJson("/v2_shop_placeorder", orderParams, values);
                }
            } else if (shippingAddress != null && !shippingAddress.isEmpty()) {
                String[] values = { cardId, note, paymentMethod, shippingMethod, "", shippingAddress };
                json = queryJson("/v2_shop_placeorder", orderKeys, values);
            } else {
                String[] values = { cardId, note, paymentMethod, shippingMethod, "market://" };
                json = queryJson("/v2_shop_placeorder", orderKeys, values);
            }
            response.code = json.getInt("code");
            response.msg = json.getString("msg");
            JSONObject data = json.getJSONObject("data");
            response.payment_app_uri = data.getString("payment_app_uri");
            response.payment_web_uri = data.getString("payment_web_uri");
            response.return_uri = data.getString("return_uri");
            response.complete_uri = data.getString("complete_uri");
            response.code = 200;
        } catch (Exception e) {
            response.code = 500;
            response.msg = e.getLocalizedMessage();
        }
        return response;
    }

    public final String addCardComment(String cardId, String comment, String imageUri) {
        Context ctx = context;
        try {
            JSONObject json;
            if (imageUri != null) {
                String[] values = { cardId, comment, imageUri };
                json = queryJson("/v2_add_card_comment", cardCommentImageParams, values);
            } else {
                String[] values = { cardId, comment };
                json = queryJson("/v2_add_card_comment", cardCommentImageParams, values);
            }
            if (json == null) {
                return ctx.getResources().getString(R.string.MSG_NETWORK_ERROR);
            }
            String msg = json.getString("msg");
            if (msg.contentEquals("Success")) {
                ContentValues cv = new ContentValues();
                cv.put("card_description", comment);
                resolver.update(CardProvider.l, cv, "card_id LIKE ?", new String[]{cardId});
                String action = ContextUtils.getStringRes(ctx, R.string.action_update_card);
                ContextUtils.sendAction(ctx, action);
                return "Success";
            }
            return msg;
        } catch (JSONException e) {
            return ctx.getResources().getString(R.string.MSG_NETWORK_ERROR);
        }
    }

    public final Bundle login(String user, String pass) {
        Context ctx = context;
        Bundle result = new Bundle();
        String[] params = { "user", "pass", "mode", "uuid", "model", "device_name", "os_version", "custom_id" };
        String[] values = { user, md5Hex(pass), "slogin", deviceUuid, DeviceInfo.getDeviceModel(), DeviceInfo.getBluetoothName(), DeviceInfo.getOsVersion(), appName };
        String loginUrl = baseUrl + "/v2_login";
        ApiRequest requestBody = buildRequestBody("login", params, values);
        String jsonStr = executeRequest(loginUrl, requestBody);
        if (jsonStr == null) {
            result.putString("token", ctx.getResources().getString(R.string.MSG_NETWORK_ERROR));
            result.putBoolean("status", false);
            return result;
        }
        try {
            Log.d("mymy output", "length=" + jsonStr.length());
            JSONObject json = new JSONObject(jsonStr);
            String msg = json.getString("msg");
            Log.d("mymy output2", msg);
            if (msg.contentEquals("OK")) {
                Log.d("mymy  equal OK", " ok");
                json.getString("token");
                Log.d("mymy Login", "token received");
                String token = json.getString("token");
                ContextUtils.setToken(ctx, token);
                String uid = json.getString("uid");
                result.putString("token", token);
                result.putString("uid", uid);
                result.putString("user", json.getString("user"));
                result.putBoolean("status", true);
                Log.d("mymy  equal OK", " ok before");
                saveLastChanged(0);
                ContextUtils.setNewSync(ctx, true);
            } else {
                Log.d("mymy  not equal OK", "no ok");
                result.putString("msg", msg);
                result.putBoolean("status", false);
            }
        } catch (JSONException je) {
            Log.d("mymy json exception error", je.getMessage());
            je.printStackTrace();
            result.putBoolean("status", false);
            try {
                JSONObject json = new JSONObject(jsonStr);
                String msg = json.getString("msg");
                result.putString("msg", msg);
            } catch (JSONException je1) {
                result.putString("msg", je1.getMessage());
            }
        }
        return result;
    }

    public final Bundle loginThirdParty(String accessToken) {
        Bundle bundle = new Bundle();
        try {
            String[] params = loginDeviceParams;
            String appid = "118";
            String[] values = { accessToken, "oneid", DeviceInfo.getDeviceModel(), DeviceInfo.getBluetoothName(), DeviceInfo.getOsVersion(), appid };

            JSONObject json = queryJson("/v2_login_third_party", params, values);
            Context context2 = context;
            if (json == null) {
                bundle.putString("token", context2.getResources().getString(R.string.MSG_NETWORK_ERROR));
                bundle.putBoolean("status", false);
                return bundle;
            }
            String msg = json.getString("msg");
            if (msg == null || !msg.contentEquals("OK")) {
                bundle.putString("token", context2.getResources().getString(R.string.MSG_NETWORK_ERROR));
                bundle.putBoolean("status", false);
                return bundle;
            }
            bundle.putString("token", json.getString("token"));
            bundle.putString("uid", json.getString("uid"));
            bundle.putString("user", json.getString("user"));
            bundle.putBoolean("status", true);
            saveLastChanged(0);
            ContextUtils.setNewSync(context2, true);
            return bundle;
        } catch (JSONException e) {
            e.printStackTrace();
            bundle.putBoolean("status", false);
            return bundle;
        }
    }

    public final boolean logout() {
        Log.d("mmaccount", "remove3");
        try {
            JSONObject json = queryJson("/v2_logout", null, null);
            Log.d("mmaccount", "remove4" + json);
            if (json == null) {
                return false;
            }
            return json.getString("result").contentEquals("Success") && json.getString("msg").contentEquals("Success");
        } catch (JSONException e) {
            Log.d("mmaccount", "remove5");
            e.printStackTrace();
            return false;
        }
    }

    public final Bundle subscribeCard(String cardId, String level, String totpOrCode) {
        Context ctx = context;
        Bundle bundle = new Bundle();
        try {
            String[] values = { cardId, totpOrCode, level };
            JSONObject json = queryJson("/v2_subscribe_private_card", subscribeParams, values);
            if (json == null) {
                bundle.putBoolean("status", false);
                bundle.putString("msg", ctx.getResources().getString(R.string.MSG_NETWORK_ERROR));
                return bundle;
            }
            if (!json.has("code")) {
                bundle.putString("msg", ctx.getResources().getString(R.string.MSG_NETWORK_ERROR));
                bundle.putBoolean("status", false);
                return bundle;
            }
            int code = json.getInt("code");
            bundle.putInt("code", code);
            if (code == 200) {
                bundle.putBoolean("status", true);
                bundle.putString("msg", json.getString("msg"));
            } else if (code == 260) {
                JSONObject data = json.getJSONObject("data");
                String newCardId = data.getString("card_id");
                newCardId = newCardId.replace("OL", "");
                bundle.putBoolean("status", false);
                bundle.putString("card_id", newCardId);
                bundle.putString("level", level);
                bundle.putString("otp", totpOrCode);
                bundle.putString("msg", json.getString("msg"));
            } else {
                bundle.putBoolean("status", false);
                bundle.putString("msg", json.getString("msg"));
            }
            return bundle;
        } catch (JSONException e) {
            e.printStackTrace();
            bundle.putString("msg", ctx.getResources().getString(R.string.MSG_NETWORK_ERROR));
            bundle.putBoolean("status", false);
            return bundle;
        } catch (Exception e) {
            bundle.putString("msg", ctx.getResources().getString(R.string.MSG_NETWORK_ERROR));
            bundle.putBoolean("status", false);
            return bundle;
        }
    }

    public final Bundle subscribeByTicket(String serial, String cardId) {
        Bundle bundle = new Bundle();
        String[] params = subscribeTicketParams;
        JSONObject json;
        try {
            if (cardId == null) {
                String[] values = { serial };
                json = queryJson("/v2_subscribe_by_ticket", params, values);
            } else {
                String[] values = { serial, cardId };
                json = queryJson("/v2_subscribe_by_ticket", params, values);
            }
            Context ctx = context;
            if (json == null) {
                bundle.putBoolean("status", false);
                bundle.putString("msg", ctx.getResources().getString(R.string.MSG_NETWORK_ERROR));
                return bundle;
            }
            if (!json.has("code")) {
                bundle.putString("msg", ctx.getResources().getString(R.string.MSG_NETWORK_ERROR));
                bundle.putBoolean("status", false);
                return bundle;
            }
            int code = json.getInt("code");
            bundle.putInt("code", code);
            if (code == 200) {
                bundle.putBoolean("status", true);
                bundle.putString("msg", json.getString("msg"));
            } else if (code == 260) {
                JSONObject data = json.getJSONObject("data");
                String newCardId = data.getString("card_id");
                newCardId = newCardId.replace("OL", "");
                bundle.putBoolean("status", false);
                bundle.putString("card_id", newCardId);
                bundle.putString("serial", serial);
                bundle.putString("msg", json.getString("msg"));
            } else {
                bundle.putBoolean("status", false);
                bundle.putString("msg", json.getString("msg"));
            }
            return bundle;
        } catch (JSONException e) {
            e.printStackTrace();
            bundle.putString("msg", context.getResources().getString(R.string.MSG_NETWORK_ERROR));
            bundle.putBoolean("status", false);
            return bundle;
        } catch (Exception e) {
            bundle.putString("msg", context.getResources().getString(R.string.MSG_NETWORK_ERROR));
            bundle.putBoolean("status", false);
            return bundle;
        }
    }

    public final Bundle addPointTicket(String serial, String cardId) {
        Bundle bundle = new Bundle();
        String[] params = pointTicketParams;
        JSONObject json;
        try {
            if (cardId != null) {
                String[] values = { serial, cardId };
                json = queryJson("/v2_add_point_ticket", params, values);
            } else {
                String[] values = { serial };
                json = queryJson("/v2_add_point_ticket", params, values);
            }
            Context ctx = context;
            if (json == null) {
                bundle.putBoolean("status", false);
                bundle.putString("msg", ctx.getResources().getString(R.string.MSG_NETWORK_ERROR));
                return bundle;
            }
            int code = json.getInt("code");
            if (code == 200) {
                bundle.putBoolean("status", true);
                JSONObject data = json.getJSONObject("data");
                String cardIdResult = data.getString("card_id");
                bundle.putString("card_id", cardIdResult);
                String newPoint = json.getJSONObject("data").getString("new");
                bundle.putString("new", newPoint);
                String nowPoint = json.getJSONObject("data").getString("now");
                bundle.putString("now", nowPoint);
                bundle.putString("msg", json.getString("msg"));
            } else {
                bundle.putString("msg", json.getString("msg"));
                bundle.putBoolean("status", false);
            }
            return bundle;
        } catch (JSONException e) {
            e.printStackTrace();
            bundle.putString("msg", context.getResources().getString(R.string.MSG_NETWORK_ERROR));
            bundle.putBoolean("status", false);
            return bundle;
        } catch (Exception e) {
            bundle.putString("msg", context.getResources().getString(R.string.MSG_NETWORK_ERROR));
            bundle.putBoolean("status", false);
            return bundle;
        }
    }

    public final void setFlagOn(String cardId) {
        String status = "Y";
        updateSubscribed(cardId, status);
    }

    public final void setFlagOff(String cardId) {
        String status = "N";
        updateSubscribed(cardId, status);
    }

    public final Bundle updateFeed(String feedId, String action) {
        Bundle bundle = new Bundle();
        try {
            JSONObject json = queryJson("/v2_update_feed", feedActionParams, new String[]{feedId, action});
            if (json != null) {
                String result = json.getString("result");
                if (result.contentEquals("Success")) {
                    bundle.putBoolean("status", true);
                }
            }
        } catch (JSONException e) {
            bundle.putBoolean("status", false);
            e.printStackTrace();
        }
        return bundle;
    }

    public final CartUpdateResponse updateCart(String cardId, String note, String shippingAddress, String paymentMethod, String shippingMethod, String token) {
        CartUpdateResponse response = new CartUpdateResponse();
        try {
            JSONObject json;
            if (token != null && !token.isEmpty()) {
                if (shippingAddress != null && !shippingAddress.isEmpty()) {
                    String[] values = { cardId, note, paymentMethod, shippingMethod, shippingAddress, token };
                    json = queryJson("/v2_shop_placeorder", cartParams, values);
                } else {
                    String[] values = { cardId, note, paymentMethod, shippingMethod, token };
                    json = queryJson("/v2_shop_placeorder", checkoutParams, values);
                }
            } else if (shippingAddress != null && !shippingAddress.isEmpty()) {
                String[] values = { cardId, note, paymentMethod, shippingMethod, shippingAddress };
                json = queryJson("/v2_shop_placeorder", cartParams, values);
            } else {
                String[] values = { cardId, note, paymentMethod, shippingMethod };
                json = queryJson("/v2_shop_placeorder", cartParams, values);
            }
            int code = json.getInt("code");
            response.code = code;
            response.msg = json.getString("msg");
            if (code == 200) {
                JSONObject data = json.getJSONObject("data");
                if (data.has("status")) {
                    response.status_cart = data.getString("status");
                    response.status_name = data.getString("status_name");
                    response.status_remark = data.getString("status_remark");
                    response.total_price = (float) data.getDouble("total_price");
                    response.currency = data.getString("currency");
                    response.noted = data.getString("noted");
                    response.id = data.getString("id");
                    response.card_id = data.getString("card_id");
                    response.status = true;
                    response.updated = data.getLong("updated");
                    response.paymentMethods = parsePaymentMethods(data);
                    response.customerDetail = parseCustomer(data);
                    response.payment_method = pickPaymentMethod(data.getString("payment_method"), response.paymentMethods);
                    response.shipmentMethods = parseShipmentMethods(data);
                    response.shipment_address = data.getString("shipping_address");
                    response.shipment_fee = data.getDouble("shipping_fee");
                    response.shipment_name = data.getString("shipping_name");
                    response.shipment_method = pickShipmentMethod(data.getString("shipping_method"),
                        response.shipmentMethods);
                    response.orders = parseOrders(data);
                } else {
                    response.status = true;
                    response.paymentMethods = null;
                    response.customerDetail = null;
                }
            } else if (code == 288) {
                // the server asks for payment authorization first
                response.status = false;
                JSONObject data = json.getJSONObject("data");
                if (data.has("authorize_uri")) {
                    response.authorize_uri = data.getString("authorize_uri");
                    response.return_uri = data.getString("return_uri");
                }
            } else {
                response.status = false;
            }
        } catch (JSONException e) {
            response.status = false;
            e.printStackTrace();
        } catch (Exception e) {
            response.code = 123;
            response.status = false;
            e.printStackTrace();
        }
        return response;
    }

    private static final String[] cardCommentImageParams = {
        "card_id", "comment", "image"
    };

    private static final String[] feedActionParams = {
        "feed_id", "action", "comment", "image"
    };

    private final String[] orderParams = {
        "card_id", "note", "payment_method", "shipping_method", "return_uri", "order_id"
    };

    private static final String[] loginDeviceParams = {
        "access_token", "service", "model", "device_name", "os_version", "appid"
    };

    private static final String[] subscribeParams = {
        "card_id", "totp", "level"
    };

    private static final String[] subscribeTicketParams = {
        "serial", "card_id"
    };

    private final String[] orderKeys = {
        "card_id", "note", "payment_method", "shipping_method", "return_uri", "shipping_address", "order_id"
    };

    private static final String[] pointTicketParams = {
        "serial", "card_id"
    };

    private final String[] cartParams = {
        "card_id", "note", "payment_method", "shipping_method", "shipping_address", "omise_token"
    };

    private final String[] checkoutParams = {
        "card_id", "note", "payment_method", "shipping_method", "omise_token"
    };
}
