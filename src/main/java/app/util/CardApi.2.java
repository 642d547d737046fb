package app.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import com.synera.cards.client.models.Order;
import com.synera.cards.client.models.PaymentMethod;
import com.synera.cards.client.models.Response;
import com.synera.cards.client.models.ShipmentMethod;
import com.synera.cards.client.providers.CardProvider;
import http.ApiRequest;
import http.HttpClient;
import http.HttpRequest;
import http.HttpResponse;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls the card backend and writes the parsed results into CardProvider tables through the
 * resolver. Each parameter-name array is paired by position with the value array passed next to
 * it.
 */
public final class CardApi {
    private static final String[] updateParams;
    private static final String[] shareParams;
    private static final String[] cardFilterOffsetParams;
    private static final String[] couponParams;
    private static final String[] emptyArgs;
    private static final String[] cardListParams;
    private static final String[] cardSearchParams;
    private static final String[] cardModeParams;
    private static final String[] cidActionParams;
    private static final String[] barcodeProfileParams;
    private static final String[] promptpayParams;
    private final String[] searchParams = {"card_id", "offset", "keyword"};
    private final String[] cardOffsetCategoryKeywordParams = {"card_id", "offset", "category", "keyword"};
    private final String[] purchaseParams = {"card_id", "product_id", "amount", "time"};
    private final String[] orderParams = {"card_id", "note", "payment_method", "shipping_method", "return_uri", "order_id"};
    private final String baseUrl;
    private final Context context;
    private ContentResolver resolver;
    private final String appName;

    static {
        updateParams = new String[]{"update", "lat", "lon"};
        shareParams = new String[]{"card_id", "app", "to", "from"};
        cardFilterOffsetParams = new String[]{"card_id", "filter", "offset"};
        couponParams = new String[]{"card_id", "coupon_id"};
        emptyArgs = new String[0];
        cardListParams = new String[]{"category", "offset", "keyword", "mode", "lat", "lon"};
        cardSearchParams = new String[]{"category", "offset", "keyword", "lat", "lon"};
        cardModeParams = new String[]{"category", "offset", "mode", "lat", "lon"};
        cidActionParams = new String[]{"cid", "action"};
        barcodeProfileParams = new String[]{"card_id", "card_barcode", "profile"};
        promptpayParams = new String[]{"promptpay"};
    }

    private String saveCard(JSONObject json) throws JSONException {
        ContentValues contentvalues = new ContentValues();
        // getString and getInt throw JSONException when a key is missing, which aborts the card
        // before anything is inserted. unique_id is the only field whose absence is tolerated.
        String str = json.getString("card_id");
        contentvalues.put("card_id", str);
        String catId = json.getString("cat_id");
        String category = json.getString("category");
        String status = json.getString("status");
        // org.json's getString returns the text "null" for a JSON null, so both forms count as
        // missing. A card without a category always gets the fixed defaults below, and the backend
        // status is overridden with "U".
        if (catId != null && !catId.contentEquals("null")) {
            // use backend value
        } else {
            // defaults for cards without a category
            catId = "8";
            category = "others";
            status = "U";
        }
        contentvalues.put("status", status);
        contentvalues.put("category", category);
        contentvalues.put("cat_id", catId);
        contentvalues.put("pin", json.getString("pin"));
        contentvalues.put("card_description", json.getString("description"));
        contentvalues.put("created", Integer.valueOf(json.getInt("created")));
        contentvalues.put("expire_date", Integer.valueOf(json.getInt("expire_date")));
        try {
            contentvalues.put("unique_id", Integer.valueOf(json.getInt("unique_id")));
        } catch (Exception exception) {
        }
        json.getInt("changed");
        // Both image URLs are built from the same "images" base, with "/crop" used for the
        // thumbnail and "/full" for the large image.
        String imgSmall = json.getString("images") + "/crop";
        String imgLarge = json.getString("images") + "/full";
        Log.d("mymy card online", imgSmall);
        if (json.has("menu")) {
            JSONArray menuConfig = json.getJSONArray("menu");
            menuConfig.toString();
            contentvalues.put("menu_config", menuConfig.toString());
        }
        boolean topup = false;
        int feature = 0;
        JSONArray featuresArray = json.getJSONArray("app");
        int coupons = featuresArray.length();
        // Each recognised feature string writes its has_* flag as 1. Features that are not listed
        // write nothing, so those columns are left out of the insert. Unknown strings are ignored.
        for (int k = 0; k < coupons; k++) {
            String featureString = featuresArray.getString(k);
            Log.d("mymy apps", featureString);
            if (featureString.contentEquals("comment")) {
                contentvalues.put("has_comment", Integer.valueOf(1));
            } else if (featureString.contentEquals("helpdesk")) {
                contentvalues.put("has_helpdesk", Integer.valueOf(1));
            } else if (featureString.contentEquals("shop")) {
                contentvalues.put("has_shop", Integer.valueOf(1));
            } else if (featureString.contentEquals("shop_buy")) {
                contentvalues.put("has_shop_buy", Integer.valueOf(1));
            } else if (featureString.contentEquals("coupon")) {
                contentvalues.put("has_coupon", Integer.valueOf(1));
            } else if (featureString.contentEquals("self_redeem_points")) {
                contentvalues.put("has_self_redeem", Integer.valueOf(1));
            } else if (featureString.contentEquals("enable_referrer")) {
                contentvalues.put("has_referer", Integer.valueOf(1));
            } else if (featureString.contentEquals("enable_plastic")) {
                contentvalues.put("has_plastic", Integer.valueOf(1));
            } else if (featureString.contentEquals("point")) {
                contentvalues.put("has_point", Integer.valueOf(1));
            } else if (featureString.contentEquals("credits")) {
                contentvalues.put("has_credits", Integer.valueOf(1));
            } else if (featureString.contentEquals("offlinepoint")) {
                contentvalues.put("has_offlinepoint", Integer.valueOf(1));
            } else if (featureString.contentEquals("commentpost")) {
                contentvalues.put("has_commentpost", Integer.valueOf(1));
            } else if (featureString.contentEquals("use_coupon_no_qr")) {
                // type_coupon depends on the order of the "app" entries, because the first two
                // cases assign and this one adds. For example, [with_qr, by_merchant] gives 5,
                // [by_merchant, with_qr] gives 2, and by_merchant alone gives 3. It stays 0 when
                // none are listed.
                feature = 1;
            } else if (featureString.contentEquals("use_coupon_with_qr")) {
                feature = 2;
            } else if (featureString.contentEquals("use_coupon_by_merchant")) {
                feature += 3;
            } else if (featureString.contentEquals("use_point_no_qr")) {
                // If several use_point entries are listed, the last one wins. If none are listed,
                // type_point is not written.
                contentvalues.put("type_point", Integer.valueOf(0));
            } else if (featureString.contentEquals("use_point_with_qr")) {
                contentvalues.put("type_point", Integer.valueOf(1));
            } else if (featureString.contentEquals("use_point_by_merchant")) {
                contentvalues.put("type_point", Integer.valueOf(2));
            }
        }
        contentvalues.put("type_coupon", Integer.valueOf(feature));
        // Only "Y" turns notifications on, and any other value stores 0. mnoti, mhide and
        // card_type are written as 0 on every save.
        topup = json.getString("noti").contentEquals("Y") ? true : false;
        int cardType = CardDatabaseHelper.NONE;
        contentvalues.put("card_type", Integer.valueOf(0));
        contentvalues.put("noti", Integer.valueOf(topup ? 1 : 0));
        contentvalues.put("mnoti", Integer.valueOf(0));
        contentvalues.put("hide", Integer.valueOf(json.getString("hide").contentEquals("Y") ? 1 : 0));
        contentvalues.put("mhide", Integer.valueOf(0));
        if (imgSmall != null && imgSmall.length() > 1) {
            contentvalues.put("thumb_id", imgSmall);
        } else if (imgLarge != null && imgLarge.length() > 1) {
            contentvalues.put("thumb_id", imgLarge);
        }
        String name = json.getString("name");
        contentvalues.put("name", name);
        resolver.insert(CardProvider.CARDS_URI, contentvalues);

        return str;
    }

    /**
     * Builds one Order per "detail" entry. Currency comes from the top-level object and is the
     * same for every order. canbuy is always true here.
     */
    private static ArrayList parseOrders(JSONObject json) throws JSONException {
        ArrayList list = new ArrayList();
        JSONArray detailArray = json.getJSONArray("detail");
        int count = detailArray.length();
        for (int i = 0; i < count; i++) {
            JSONObject detailObj = detailArray.getJSONObject(i);
            Order order = new Order();
            order.numorder = detailObj.getInt("amount");
            order.credit_product_id = detailObj.getString("credit_product_id");
            order.product_name = detailObj.getString("product_name");
            order.product_price = (float) detailObj.getDouble("product_price");
            // Text that will not parse as a float leaves the pre-discount price at 0.
            String beforeDiscountStr = detailObj.getString("price_before_discount");
            float beforeDiscount = 0.0f;
            if (beforeDiscountStr != null) {
                try {
                    beforeDiscount = Float.valueOf(beforeDiscountStr);
                } catch (Exception e) {
                }
            }
            order.product_price_beforediscount = beforeDiscount;
            order.canbuy = true;
            order.description = detailObj.getString("description");
            order.image = detailObj.getString("image");
            order.currency = json.getString("currency");
            list.add(order);
        }
        return list;
    }

    private static ArrayList parsePaymentMethods(JSONObject json) throws JSONException {
        ArrayList list = new ArrayList();
        JSONArray methodArray = json.getJSONArray("available_payment_method");
        int count = methodArray.length();
        for (int i = 0; i < count; i++) {
            JSONObject objParse = methodArray.getJSONObject(i);
            PaymentMethod method = new PaymentMethod();
            method.id = objParse.getInt("id");
            method.name = objParse.getString("name");
            method.type = objParse.getString("type");
            method.remark = objParse.getString("remark");
            JSONArray valArray = objParse.getJSONArray("value");
            ArrayList<String> values = new ArrayList<>();
            for (int n = 0; n < valArray.length(); n++) {
                values.add(valArray.getString(n));
            }
            method.values = values;
            method.credit_name = objParse.getString("credit_name");
            method.credit_unit = objParse.getString("credit_unit");
            method.min = objParse.getInt("min");
            method.max = objParse.getInt("max");
            method.weight = objParse.getInt("weight");
            // A method counts as active when "current" is "1" or "status" is "A", and a missing
            // key counts as false. The list is then sorted by PaymentMethodComparator, which
            // decides what the pickers below treat as first.
            boolean isCurrent = objParse.has("current") ? objParse.getString("current").contentEquals("1") : false;
            boolean isStat = objParse.has("status") ? objParse.getString("status").contentEquals("A") : false;
            method.isActive = isCurrent || isStat;
            list.add(method);
        }
        if (list.size() > 0) {
            Collections.sort(list, new PaymentMethodComparator());
        }
        return list;
    }

    /**
     * Code 200 marks success and maps each "data" row to an Order. Any other code returns status
     * false together with the server's "msg".
     */
    private static Response parseResponse(String name, String cardId, boolean original_canbuy, JSONObject resp) throws JSONException {
        Response payload = new Response();
        int code = resp.getInt("code");
        if (code == 200) {
            payload.status = true;
            payload.msg = "ok";
            if (resp.has("total")) {
                payload.size = resp.getInt("total");
            }

            if (resp.has("data")) {
                JSONArray dataArray = resp.getJSONArray("data");
                ArrayList orders = new ArrayList(dataArray.length());
                boolean isTried = false;
                for (int i = 0; i < dataArray.length(); i++) {
                    boolean imagesString_;
                    boolean canbuy_;
                    String imageTry;
                    String imageGuide;
                    String image;
                    JSONObject deemObj = dataArray.getJSONObject(i);
                    isTried = deemObj.has("try") ? deemObj.getString("try").contentEquals("Y") : false;
                    // A row without "can_buy" inherits the caller's original_canbuy.
                    if (deemObj.has("can_buy")) {
                        canbuy_ = deemObj.getString("can_buy").contentEquals("Y");
                    } else {
                        canbuy_ = original_canbuy;
                    }
                    // The try, guide and logo images are required only when try is "Y". Otherwise
                    // they are empty strings, never null.
                    if (isTried) {
                        imageTry = deemObj.getString("image_try");
                        imageGuide = deemObj.getString("image_guide");
                        image = deemObj.getString("image_logo");
                    } else {
                        image = "";
                        imageGuide = "";
                        imageTry = "";
                    }
                    // images stays null when the key is absent or the array is empty, so callers
                    // must handle null rather than an empty list.
                    ArrayList images = null;
                    if (deemObj.has("images")) {
                        JSONArray imagesString = deemObj.getJSONArray("images");
                        if (imagesString != null && imagesString.length() > 0) {
                            imagesString_ = true;
                        } else {
                            imagesString_ = false;
                        }

                        if (imagesString_) {
                            int length = imagesString.length();
                            images = new ArrayList(length);
                            for (int j = 0; j < length; j++) {
                                images.add(j, imagesString.getString(j));
                            }
                        }
                    }
                    String address = "";
                    if (deemObj.has("detail")) {
                        address = deemObj.getString("detail");
                    }

                    float beforeDiscount = 0.0f;
                    String beforeDiscountStr = deemObj.getString("price_before_discount");
                    if (beforeDiscountStr != null) {
                        try {
                            beforeDiscount = Float.valueOf(beforeDiscountStr);
                        } catch (Exception e) {
                            beforeDiscount = 0.0f;
                        }
                    }
                    // product_price goes through Float.valueOf. Unparsable text throws
                    // NumberFormatException, which is not a JSONException, and it passes straight
                    // out of this method.
                    Order order = new Order(
                            deemObj.getString("credit_product_id"),
                            cardId,
                            deemObj.getString("product_name"),
                            deemObj.getString("description"),
                            deemObj.getString("cdid"),
                            deemObj.getString("credit_name"),
                            deemObj.getString("credit_unit"),
                            deemObj.getString("image"),
                            imageTry,
                            Float.valueOf(deemObj.getString("product_price")).floatValue(),
                            beforeDiscount,
                            isTried,
                            imageGuide,
                            image,
                            canbuy_,
                            images,
                            address,
                            name);

                    order.currency = deemObj.getString("currency");
                    // The index i always equals the current size, so this appends.
                    orders.add(i, order);
                }
                payload.data = orders;
            } else {
                payload.data = null;
            }
        } else {
            payload.status = false;
            payload.msg = resp.getString("msg");
        }
        return payload;
    }

    private static ArrayList parseShipmentMethods(JSONObject json) throws JSONException {
        ArrayList list = new ArrayList();
        JSONArray shippingArray = json.getJSONArray("available_shipping_method");
        // One shipping address, or "" when none is given, is copied into every method. value1 to
        // value3 are set only when present.
        String address = json.has("shipping_address") ? json.getString("shipping_address") : "";

        int count = shippingArray.length();
        for (int i = 0; i < count; i++) {
            JSONObject shippingObj = shippingArray.getJSONObject(i);
            ShipmentMethod shipping = new ShipmentMethod();
            shipping.id = shippingObj.getInt("id");
            shipping.name = shippingObj.getString("name");
            shipping.remark = shippingObj.getString("remark");
            if (shippingObj.has("value1")) {
                shipping.value1 = shippingObj.getString("value1");
            }
            if (shippingObj.has("value2")) {
                shipping.value2 = shippingObj.getString("value2");
            }
            if (shippingObj.has("value3")) {
                shipping.value3 = shippingObj.getString("value3");
            }
            shipping.weight = shippingObj.getInt("weight");
            boolean isCurrent = shippingObj.has("current") ? shippingObj.getString("current").contentEquals("1") : false;
            boolean isStatus = shippingObj.has("status") ? shippingObj.getString("status").contentEquals("A") : false;
            shipping.isActive = isCurrent || isStatus;
            shipping.fee = shippingObj.getDouble("fee");
            shipping.address = address;
            list.add(shipping);
        }
        if (list.size() > 0) {
            Collections.sort(list, new ShipmentMethodComparator());
        }
        return list;
    }

    /**
     * Sends a GET when requestBody is null and a POST otherwise. Returns the body text only for a
     * successful response. Timeouts, unsuccessful status codes, IOExceptions and
     * IllegalStateExceptions all return null, so callers must check for null.
     */
    private String executeRequest(String urlString, ApiRequest requestBody) {
        Log.d("mymy url", urlString);

        HttpClient.ClientBuilder clientBuilder = new HttpClient.ClientBuilder();
        TimeUnit unit = TimeUnit.MINUTES;
        clientBuilder.connectTimeout(unit);
        clientBuilder.writeTimeout(unit);
        // Reads may wait up to 15 minutes.
        clientBuilder.readTimeout(15L, unit);
        if (!urlString.contains("v2_login_get_cards") && !urlString.contains("/v2_login_third_party")) {
            urlString.contains("v2_login");
        }
        HttpClient client;
        try {
            client = new HttpClient(clientBuilder);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return null;
        }

        String appName = this.appName;
        Context context = this.context;
        try {
            HttpRequest req;
            if (requestBody == null) {
                // Get request
                HttpRequest.HttpRequestBuilder requestBuilder = new HttpRequest.HttpRequestBuilder();
                requestBuilder.url(urlString);
                requestBuilder.header("User-Agent",
                        "Android;" + appName + ";" + ContextUtils.getVersionName(context));
                req = requestBuilder.build();
            } else {
                // Post request
                String token = PreferenceManager.getDefaultSharedPreferences(context).getString("token",
                        null);
                if (token == null) {
                    token = "";
                }
                HttpRequest.HttpRequestBuilder requestBuilder = new HttpRequest.HttpRequestBuilder();
                requestBuilder.url(urlString);
                requestBuilder.header("User-Agent",
                        "Android;" + appName + ";" + ContextUtils.getVersionName(context) + ";"
                            + token);
                requestBuilder.method("POST", requestBody);
                req = requestBuilder.build();
            }

            try {
                HttpResponse resp = client.newCall(req).execute();
                if (resp.isSuccessful()) {
                    return resp.body().string();
                }
            } catch (SocketTimeoutException e) {
                // timeout
            }
            return null;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A non-empty value other than "null" is returned unchanged. Otherwise the first active method
     * in sorted order is used, and failing that the first method. The list must not be empty, or
     * get(0) throws IndexOutOfBoundsException.
     */
    private static String pickPaymentMethod(String paymentMethodStr, List list) {
        if (paymentMethodStr != null && !paymentMethodStr.isEmpty() && !paymentMethodStr.contentEquals("null")) {
            return paymentMethodStr;
        }
        Iterator it = list.iterator();
        while (it.hasNext()) {
            PaymentMethod pm = (PaymentMethod) it.next();
            if (pm.isActive) {
                return String.valueOf(pm.id);
            }
        }
        return String.valueOf(((PaymentMethod) list.get(0)).id);
    }

    /**
     * Same selection rule as pickPaymentMethod, applied to shipment methods. An empty list throws
     * here as well.
     */
    private static String pickShipmentMethod(String shipmentMethodStr, List list) {
        if (shipmentMethodStr != null && !shipmentMethodStr.isEmpty() && !shipmentMethodStr.contentEquals("null")) {
            return shipmentMethodStr;
        }
        Iterator it = list.iterator();
        while (it.hasNext()) {
            ShipmentMethod sm = (ShipmentMethod) it.next();
            if (sm.isActive) {
                return String.valueOf(sm.id);
            }
        }
        return String.valueOf(((ShipmentMethod) list.get(0)).id);
    }

    private void deleteFeedComments(String feedId) {
        // Selects this feed's local comments that are flagged mdelete=1 and sends a delete request
        // to the server for each one.
        Cursor cursor = resolver.query(CardProvider.POST_COMMENT_URI,
                new String[] { "_id" }, " feed_id like ? and mdelete=1",
                new String[] { feedId }, null);

        while (cursor != null && cursor.moveToNext()) {
            String commentId = cursor.getString(cursor.getColumnIndex("_id"));
            Bundle deleteCommentResult = new Bundle();

            try {
                JSONObject json = queryJson("/v2_update_post_comment", cidActionParams, new String[] { commentId, "delete" });
                if ((json != null) && json.getString("result").contentEquals("Success")) {
                    deleteCommentResult.putBoolean("status", true);
                }
            } catch (JSONException exception) {
                deleteCommentResult.putBoolean("status", false);
                exception.printStackTrace();
            }
        }
    }

    /**
     * Returns null on any JSONException, so callers must skip null results.
     */
    private static ContentValues parseCoupon(JSONObject couponObject, String cardId) {
        try {
            ContentValues values = new ContentValues();
            values.put("card_id", cardId);
            String sourceId = couponObject.getString("source_id");
            long createdAt = couponObject.getInt("created");
            values.put("feed_id", sourceId);
            values.put("detail", couponObject.getString("detail"));
            values.put("created", Long.valueOf(createdAt));
            values.put("expired", Integer.valueOf(couponObject.getInt("expired")));

            couponObject.getString("status");
            values.put("status", couponObject.getString("status"));

            values.put("type", "coupon");
            values.put("image_url", couponObject.getString("image"));
            values.put("source_id", couponObject.getString("source_id"));
            values.put("begin_date", Long.valueOf(couponObject.getLong("begin_date")));
            values.put("limit_no", Long.valueOf(couponObject.getLong("limit_no")));
            values.put("limited", Boolean.valueOf(couponObject.getString("limited").contentEquals("Y") ? true : false));

            // A JSON null for usable_day stores 255. Otherwise the mask is computed from the
            // listed days.
            if (couponObject.isNull("usable_day")) {
                values.put("useflag", Integer.valueOf(255));
            } else {
                values.put("useflag", Integer.valueOf(weekdayMask(couponObject.getJSONArray("usable_day"))));
            }

            // Coupons without "live_begin" get fixed defaults: live_begin is -1 and received falls
            // back to the created time.
            if (couponObject.has("live_begin")) {
                values.put("duration", Long.valueOf(couponObject.getLong("duration")));
                values.put("duration_type", couponObject.getString("duration_type"));
                values.put("pass_code", couponObject.getString("pass_code"));
                values.put("use_date", couponObject.getString("use_date"));
                values.put("live_begin", Long.valueOf(couponObject.getLong("live_begin")));
                values.put("received", Long.valueOf(couponObject.getLong("received")));
            } else {
                values.put("duration", "0");
                values.put("duration_type", "S");
                values.put("pass_code", "");
                values.put("use_date", "0");
                values.put("live_begin", Integer.valueOf(-1));
                values.put("received", Long.valueOf(createdAt));
            }

            values.put("total", Long.valueOf(couponObject.getLong("total_count")));
            values.put("avaiable", Long.valueOf(couponObject.getLong("available_count")));
            values.put("updated", Long.valueOf(couponObject.getLong("updated")));
            return values;
        } catch (JSONException jse) {
            jse.printStackTrace();
            return null;
        }
    }

    /**
     * Maps 1 to "comment" and 2 to "coupon". Every other number maps to "default".
     */
    private static String getAppTypeName(int grpnum) {
        androidx.concurrent.futures.d.d(";", grpnum, "mymy checktask apps getappstring");
        switch (grpnum) {
        case 1:
            return "comment";
        case 2:
            return "coupon";
        default:
            return "default";
        }
    }

    private void saveLastChanged(int lastChanged) {
        Context context = this.context;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("lastchanged", lastChanged);
        // commit() writes synchronously before returning, so the value is on disk before the next
        // sync reads it.
        editor.commit();
    }

    public final Boolean syncCards() {
        Context context = this.context;
        Uri cards_uri = CardProvider.CARDS_URI;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // newsync defaults to true, which forces lastChanged to 0 and so a full fetch. It is only
        // cleared at the end of a sync that threw nothing, so a sync that throws is retried as a
        // full fetch.
        Boolean newSync = sp.getBoolean("newsync", true);
        int lastChanged = 0;
        if (!newSync) {
            lastChanged = PreferenceManager.getDefaultSharedPreferences(context).getInt("lastchanged", 0);
        }
        androidx.concurrent.futures.d.d(":", lastChanged, "mymy getChards changed");
        double lat = 0;
        double lng = 0;
        try {
            lat = ContextUtils.getLatitude(context);
            lng = ContextUtils.getLongitude(context);
            JSONObject json = null;
            // Coordinates above 900 count as no location. In that case only the "update" value is
            // passed, and the "lat" and "lon" names in updateParams get no values.
            if (lat > 900.0 || lng > 900.0) {
                // no location
                json = queryJson("/v2_get_cards", updateParams,
                                new String[] { String.valueOf(lastChanged) });
            } else {
                json = queryJson("/v2_get_cards", updateParams,
                                new String[] { String.valueOf(lastChanged),
                                               String.valueOf(lat),
                                               String.valueOf(lng) });
            }
            if (json != null) {
                saveCards(json.getJSONArray("cards"), getSessionToken(), lastChanged);
                clearNewLoginFlag();
                JSONObject nearObj = json.getJSONObject("near");
                Iterator<String> cardIds = nearObj.keys();

                // update card nears
                ContentValues nearSetting = new ContentValues();
                // This reset has to run before the per-card updates. Otherwise a card that dropped
                // out of "near" would keep its old negative rank.
                nearSetting.put("nears", 0);
                resolver.update(cards_uri, nearSetting, null, null);
                // Near cards get ranks counting up from Integer.MIN_VALUE in the order keys()
                // yields them, so they sort ahead of every other card in ascending order. For
                // example, three near ids get -2147483648, -2147483647 and -2147483646, while all
                // other cards keep 0.
                int order = Integer.MIN_VALUE;
                while (cardIds.hasNext()) {
                    String cardId = cardIds.next();
                    ContentValues near = new ContentValues();
                    near.put("nears", order);
                    resolver.update(cards_uri, near, "card_id like ?",
                            new String[] { cardId });
                    order = order + 1;
                }

                // update unread number
                JSONObject unread = json.getJSONObject("unread_feeds");
                Iterator<String> keys = unread.keys();
                ContentValues contentvalues2 = new ContentValues();
                // Unread counts are zeroed for all cards first. Cards missing from "unread_feeds"
                // then read 0 instead of a stale count.
                contentvalues2.put("unread_feeds", 0);
                resolver.update(cards_uri, contentvalues2, null, null);
                while (keys.hasNext()) {
                    String cardId_ = keys.next();
                    int feeds_count = unread.getInt(cardId_);
                    ContentValues contentvalues1 = new ContentValues();
                    contentvalues1.put("unread_feeds", Integer.valueOf(feeds_count));
                    resolver.update(cards_uri, contentvalues1,
                            "card_id like ?", new String[] { cardId_ });
                }
            }
        } catch (JSONException jsonException) {
            return false;
        } catch (Exception ex) {
            return false;
        }

        if (newSync == true) {
            ContextUtils.setNewSync(context, false);
        }
        return true;
    }
}
