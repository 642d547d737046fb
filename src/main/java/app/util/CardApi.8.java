package app.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;
import com.synera.cards.client.R;
import com.synera.cards.client.models.ResultResponse;
import com.synera.cards.client.providers.CardProvider;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import config.ApiConfig;

/**
 * Wraps the card server endpoints. Most calls report through a Bundle whose "status" says whether
 * the call succeeded and whose "msg" carries either the server message or the network error text.
 */
public final class CardApi {
    private static final String[] locationUpdateParams = {"update", "lat", "lon"};
    private static final String[] dateRangeKeys = {"to", "from"};
    private static final String[] feedActionParams = {"feed_id", "action", "comment", "image"};
    private static final String[] cardListParams = {"category", "offset", "keyword", "mode", "lat", "lon"};
    private static final String[] appInfoKeys = {"version", "os", "custom_id"};
    private static final String[] pushParams = {"service", "push_token", "custom_id"};
    private static final String[] confirmPointParams = {"tid", "status"};
    private static final String[] serialCardParams = {"serial", "card_id"};
    private static final String[] cardIdOnlyParams = {"card_id"};
    private static final String[] bindReferrerParams = {"card_id", "referrer_code"};
    private static final String[] barcodeParams = {"card_id", "card_barcode", "profile"};
    private static final String[] customUpdatedParams = {"custom_id", "updated"};
    private static final String[] cdidCdpidParams = {"card_id", "cdid", "cdpid"};
    private static final String[] promptPayParams = {"promptpay"};
    public static final SparseArray<String> stringsById = new SparseArray<>();
    private final String[] cardSearchParams = {"card_id", "offset", "keyword"};
    private final String[] productOrderParams = {"card_id", "product_id", "amount", "time"};
    private final String[] checkoutParams = {"card_id", "note", "payment_method", "shipping_method", "return_uri",
            "shipping_address", "order_id"};
    private final String[] orderQrParams = {"card_id", "order_id", "qr"};
    private final String[] cardIdParams = {"card_id"};
    private final String[] cardOrderParams = {"card_id", "order_id"};

    private final Context context;
    private ContentResolver resolver;
    private final String appName;

    /**
     * Sends the profile flag as "Y" or "N". On success "msg" carries the barcode instead of a
     * server message. "code" is set whenever the server replied.
     */
    public final Bundle bindPlasticCard(String cardId, String cardBarcode, boolean hasProfile) {
        Context appContext = this.context;
        JSONObject response;
        Bundle result = new Bundle();
        try {
            if (hasProfile) {
                response = this.queryJson("/v2_bind_plastic_card", barcodeParams, new String[]{cardId, cardBarcode, "Y"});
            } else {
                response = this.queryJson("/v2_bind_plastic_card", barcodeParams, new String[]{cardId, cardBarcode, "N"});
            }
            if (response == null) {
                result.putBoolean("status", false);
                result.putString("msg", appContext.getResources().getString(R.string.MSG_NETWORK_ERROR));
            } else if (response.getInt("code") == 200) {
                result.putBoolean("status", true);
                result.putString("msg", cardBarcode);
                result.putInt("code", response.getInt("code"));
            } else {
                result.putBoolean("status", false);
                result.putInt("code", response.getInt("code"));
                result.putString("msg", response.getString("msg"));
            }
        } catch (JSONException e) {
            result.putBoolean("status", false);
            result.putString("msg", appContext.getResources().getString(R.string.MSG_NETWORK_ERROR));
        }
        return result;
    }

    /**
     * On success "msg" carries the referrer code. On failure it carries the server's message or
     * the network error text.
     */
    public final Bundle bindReferrerCode(String cardId, String referrerCode) {
        Context appContext = this.context;
        JSONObject response;
        Bundle result = new Bundle();
        try {
            response = queryJson("/v2_bind_referrer_code", bindReferrerParams, new String[]{cardId, referrerCode});
            if (response == null) {
                result.putBoolean("status", false);
                result.putString("msg", appContext.getResources().getString(R.string.MSG_NETWORK_ERROR));
            } else if (response.getInt("code") == 200) {
                result.putBoolean("status", true);
                result.putString("msg", referrerCode);
            } else {
                result.putBoolean("status", false);
                result.putString("msg", response.getString("msg"));
            }
        } catch (JSONException e) {
            result.putBoolean("status", false);
            result.putString("msg", appContext.getResources().getString(R.string.MSG_NETWORK_ERROR));
        }
        return result;
    }

    /**
     * Returns bit flags: 1 when force_upgrade is "Y" and 16 when disable_online is "Y", so both
     * together give 17. A missing reply, a msg other than "OK", an unknown package name or
     * malformed JSON all return 16.
     */
    public final int checkVersion() {
        int version = 0;
        Context context = this.context;
        try {
            PackageManager manager = context.getPackageManager();
            String appVersion = manager.getPackageInfo(context.getPackageName(), 0).versionName;
            JSONObject json = this.queryJson("/v2_check_version", appInfoKeys, new String[]{appVersion, "android", this.appName});
            if (json == null) {
                return 16;
            }
            if (!json.getString("msg").contentEquals("OK")) {
                return 16;
            }
            JSONArray settings = json.getJSONArray("result");
            int settingsLength = settings.length();
            int i = 0;
            while (i < settingsLength) {
                String key, value;
                JSONObject setting;

                setting = settings.getJSONObject(i);
                key = setting.getString("name");
                value = setting.getString("value");
                if (key.contentEquals("force_upgrade") && value.contentEquals("Y")) {
                    version = version | 1;
                } else if (key.contentEquals("disable_online") && value.contentEquals("Y")) {
                    version = version | 16;
                }
                i++;
            }
            // Consent and profile state are stored only while a session token exists. The full
            // name below is stored regardless of the session.
            if (json.has("consent") && this.getSessionToken() != null) {
                ContextUtils.setConsentComplete(context, json.getString("consent").equalsIgnoreCase("Y"));
                ContextUtils.sendAction(context, "update_consent");
            }
            if (json.has("profile_complete") && this.getSessionToken() != null) {
                boolean profileComplete;
                SharedPreferences prefs;
                SharedPreferences.Editor editor;
                profileComplete = json.getBoolean("profile_complete");
                prefs = PreferenceManager.getDefaultSharedPreferences(context);
                editor = prefs.edit();
                editor.putBoolean("profileComplete", profileComplete);
                editor.commit();
                ContextUtils.sendAction(context, "update_profile");
            }
            if (json.has("fullname")) {
                json.getString("fullname");
                ContextUtils.setUsername(context, json.getString("fullname"));
                ContextUtils.sendAction(context, "update_fullname");
            }
            return version;
        } catch (PackageManager.NameNotFoundException | JSONException e) {
            e.printStackTrace();
            return 16;
        }
    }

    /**
     * opt is sent only when it is non-null. Returns true only when the request succeeded and its
     * result is exactly "Success".
     */
    public final boolean postHelpdeskMessage(String str, String msg, String opt) {
        boolean result = false;
        String[] params;

        HelpdeskApi api = new HelpdeskApi(this.context, ApiConfig.baseUrl);
        params = new String[]{str, msg};
        if (opt != null) {
            params = new String[]{str, msg, opt};
        }
        HelpdeskApi.Response res = api.request("api/helpdesk/postmsg", HelpdeskApi.messageKeys, params);
        if (res.success) {
            try {
                result = res.json.getString("result").contentEquals("Success");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Returns queryJson's result unchanged, so callers must handle null as the other methods here
     * do.
     */
    public final JSONObject confirmUsePoint(String trans, String state) throws JSONException {
        return this.queryJson("/v2_confirm_use_point", confirmPointParams, new String[]{trans, state});
    }

    /**
     * On code 200 the Bundle holds the "web" and "app" values from data. Otherwise "msg" explains
     * the failure.
     */
    public final Bundle createCreditsOrder(String cardid, String cdid, String cdpid) {
        Bundle result = new Bundle();
        try {
            JSONObject response = this.queryJson("/v2_create_credits_order", cdidCdpidParams, new String[]{cardid, cdid, cdpid});
            if (response == null) {
                result.putBoolean("status", false);
                result.putString("msg", context.getString(R.string.MSG_NETWORK_ERROR));
            } else if (response.getInt("code") == 200) {
                result.putBoolean("status", true);
                response = response.getJSONObject("data");
                result.putString("web", response.getString("web"));
                result.putString("app", response.getString("app"));
            } else {
                result.putBoolean("status", false);
                result.putString("msg", response.getString("msg"));
            }
        } catch (JSONException e) {
            result.putBoolean("status", false);
            result.putString("msg", context.getString(R.string.MSG_NETWORK_ERROR));
            e.printStackTrace();
        }
        return result;
    }

    /**
     * On success "otp" comes from data.code. Any exception, not only a JSON error, yields status
     * false with the network error text.
     */
    public final Bundle getQrVerifyCode(String cardId) {
        Context appContext = context;
        JSONObject response;
        Bundle result = new Bundle();
        try {
            response = queryJson("/v2_get_qr_verify_code", cardIdOnlyParams, new String[]{cardId});
            if (response == null) {
                result.putBoolean("status", false);
                result.putString("msg", appContext.getResources().getString(R.string.MSG_NETWORK_ERROR));
            } else if (response.getInt("code") == 200) {
                result.putBoolean("status", true);
                result.putString("otp", response.getJSONObject("data").getString("code"));
                result.putString("verifycode", response.getJSONObject("data").getString("verifycode"));
                result.putString("displaycode", response.getJSONObject("data").getString("displaycode"));
                result.putString("msg", response.getString("msg"));
            } else {
                result.putString("msg", response.getString("msg"));
                result.putBoolean("status", false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            result.putString("msg", appContext.getResources().getString(R.string.MSG_NETWORK_ERROR));
            result.putBoolean("status", false);
        } catch (Exception e) {
            result.putString("msg", appContext.getResources().getString(R.string.MSG_NETWORK_ERROR));
            result.putBoolean("status", false);
        }
        return result;
    }

    /**
     * Always registers under service "fcm". Returns true only when the server replies with msg
     * "OK".
     */
    public final boolean registerPush(String token) {
        boolean result = false;
        boolean success = true;
        JSONObject res;
        try {
            res = this.queryJson("/v2_register_push", pushParams, new String[]{"fcm", token, appName});
            if (res != null && res.getString("msg").contentEquals("OK")) {
                result = success;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Only the first account of the app's account type is synced. With no such account, nothing is
     * requested.
     */
    public final void requestSync() {
        Bundle extras;
        String type;
        String authority;
        Context context = this.context;
        Log.d("onPerformSync:Yo yo0:", "requestSync");
        Account[] accounts = AccountManager.get(context).getAccountsByType(context.getResources().getString(R.string.account_type));
        if (accounts.length > 0) {
            extras = new Bundle();
            extras.putBoolean("expedited", true);
            extras.putBoolean("force", true);
            extras.putBoolean("force", true);
            type = accounts[0].type;
            authority = context.getResources().getString(R.string.account_authority);
            ContentResolver.requestSync(accounts[0], authority, extras);
        }
    }

    /**
     * Removes only this card's coupon feed rows.
     */
    public final void deleteCard(String cardId) {
        Uri couponFeedsUri = CardProvider.COUPON_FEEDS_URI;
        this.resolver.delete(couponFeedsUri, "card_id like ?", new String[]{cardId});
    }

    public final void clearLikeState(String feedId) {
        CardApi api = this;

        Bundle res = api.updateFeed(feedId, "delete");
        // Local liked and mliked are reset only after the server accepts the delete. On failure
        // the local state is left as it is.
        if (res.getBoolean("status")) {
            Uri uri = CardProvider.FEEDS_URI;
            ContentValues cv = new ContentValues();
            cv.put("liked", 0);
            cv.put("mliked", 0);

            ContentResolver cr = api.context.getContentResolver();
            String where = "feed_id like ? ";
            String[] whereArgs = new String[]{feedId};
            cr.update(uri, cv, where, whereArgs);
        }
    }

    /**
     * Pushes pending likes, then syncs feed posts from the server into the feeds provider.
     */
    public final Bundle syncPosts(long toTime, long fromTime) {
        Uri uri = CardProvider.FEEDS_URI;
        Bundle res = new Bundle();
        JSONObject json = null;
        Long oldestCreated = null;

        try {
            // Pending likes are pushed only on the initial sync, when neither bound is positive.
            // An mliked of 2 means like and any other positive value means unlike. Any failure
            // here is swallowed so the fetch still runs.
            if (toTime <= 0 && fromTime <= 0) {
                try {
                    Cursor mlikes = this.resolver.query(uri, new String[]{"card_id", "feed_id", "mliked"}, " mliked > 0", null, "created desc");
                    if (mlikes != null) {
                        while (mlikes.moveToNext()) {
                            int ml = mlikes.getInt(mlikes.getColumnIndex("mliked"));
                            String fid = mlikes.getString(mlikes.getColumnIndex("feed_id"));
                            if (ml == 2) {
                                this.likeFeed(fid);
                            } else {
                                this.unlikeFeed(fid);
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
                json = this.queryJson("/v2_get_allposts", dateRangeKeys, new String[0]);
            } else {
                json = this.queryJson("/v2_get_allposts", dateRangeKeys, new String[]{String.valueOf(toTime), String.valueOf(fromTime)});
            }
        } catch (JSONException e) {
            res.putBoolean("status", false);
            // This method reports its message under "MSG", not under the "msg" key used by the
            // other Bundle results in this class.
            res.putString("MSG", e.getMessage());
            return res;
        }
        if (json == null) {
            res.putBoolean("status", false);
            res.putString("MSG", context.getResources().getString(R.string.MSG_NETWORK_ERROR));
            return res;
        }
        try {
            String msg = json.getString("msg");
            if (msg.contentEquals("OK")) {
                ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                // One ContentValues is reused for every post. Each pass overwrites every key, so
                // making any put conditional would carry the previous post's value into the next
                // row.
                ContentValues cv = new ContentValues();
                JSONArray posts = json.getJSONArray("feeds");
                int len = posts.length();
                // Cached posts are cleared only on the first page (toTime 0) and only when the
                // server returned at least one post, so an empty reply leaves the existing feed in
                // place.
                if (toTime == 0 && len > 0) {
                    int count = this.resolver.delete(uri, "type like ?", new String[]{"post"});
                }
                for (int i = 0; i < len; i++) {
                    JSONObject post = posts.getJSONObject(i);
                    // Stored card ids carry an "OL" prefix, so server card "42" is stored as
                    // "OL42".
                    cv.put("card_id", "OL" + post.getString("card_id"));
                    String feedId = post.getString("feed_id");
                    cv.put("feed_id", post.getString("feed_id"));
                    cv.put("detail", post.getString("detail"));
                    long created = post.getInt("created");
                    if (oldestCreated == null || created < oldestCreated) {
                        oldestCreated = created;
                    }
                    String type = post.getString("type");
                    cv.put("created", created);
                    cv.put("expired", post.getInt("expired"));
                    cv.put("link", post.getString("link"));
                    cv.put("status", post.getString("status"));
                    cv.put("type", type);
                    cv.put("readed", post.getString("be_read"));
                    cv.put("image_url", post.getString("image"));
                    cv.put("source_id", post.getString("source_id"));
                    cv.put("liked", post.getInt("liked") > 0 ? 1 : 0);
                    cv.put("commented", post.getInt("commented") > 0 ? 1 : 0);
                    cv.put("like_count", post.getInt("like_count"));
                    cv.put("comment_count", post.getInt("comment_count"));
                    // Each post yields an update matched on feed_id followed by an insert with the
                    // same values, and both run in the one batch below.
                    ContentProviderOperation payload = ContentProviderOperation.newUpdate(uri).withSelection("feed_id like ?", new String[]{feedId}).withValues(cv).build();
                    operations.add(payload);
                    payload = ContentProviderOperation.newInsert(uri).withValues(cv).build();
                    operations.add(payload);
                }
                this.resolver.applyBatch("com.synera.card.client.mockup", operations);
                // Observers are notified once after the whole batch, not once per row.
                this.resolver.notifyChange(uri, null);
                res.putInt("length", len);
                if (oldestCreated == null) {
                    oldestCreated = 0L;
                }
                // "to" holds the oldest created time in this batch, or 0 when the batch is empty.
                // For created values 1700, 1650 and 1690 it is 1650.
                res.putLong("to", oldestCreated);
                res.putBoolean("status", true);
                res.putString("MSG", msg);
            } else {
                res.putBoolean("status", false);
                res.putString("MSG", msg);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            res.putBoolean("status", false);
            res.putString("MSG", "No Connection");
        } catch (OperationApplicationException e) {
            e.printStackTrace();
            res.putBoolean("status", false);
            res.putString("MSG", "No Connection");
        } catch (JSONException e) {
            e.printStackTrace();
            res.putBoolean("status", false);
            res.putString("MSG", e.getMessage());
        }
        return res;
    }

    public final String searchPlaceByName(String query, double lat, double lng) {
        String uri = "";
        // No real latitude or longitude reaches 300, so a value of 300 or more on either one drops
        // the position and searches by keyword alone.
        if (lat < 300 && lng < 300) {
            uri = String.format("https://search.synera.com/mapsearch/json/search?locale=th&lat=%f&lon=%f&keyword=%s&span=360&limit=1&key=YOUR_API_KEY&version=2", lat, lng, query);
        } else {
            uri = String.format("https://search.synera.com/mapsearch/json/search?locale=th&keyword=%s&span=360&limit=1&key=YOUR_API_KEY&version=2", query);
        }
        Log.d("mymy search ooi url", uri);
        return executeRequest(uri, null);
    }

    public final String searchPlaceByTag(String query, double lat, double lng) {
        String uri = "";
        // As in searchPlaceByName, a value of 300 or more on either coordinate drops the position
        // and searches by tag alone.
        if (lat < 300 && lng < 300) {
            uri = String.format("https://search.synera.com/mapsearch/json/search?locale=th&lat=%f&lon=%f&tag=%s&span=360&limit=1&key=YOUR_API_KEY&version=2", lat, lng, query);
        } else {
            uri = String.format("https://search.synera.com/mapsearch/json/search?locale=th&tag=%s&span=360&limit=1&key=YOUR_API_KEY&version=2", query);
        }
        Log.d("mymy search ooi url", uri);
        return executeRequest(uri, null);
    }

    /**
     * Saves the returned card and reports its id. A missing reply or any exception is reported as
     * code 403 with the network error text.
     */
    public final ResultResponse getCardByCustomId(String customId) {
        ResultResponse result = new ResultResponse();
        try {
            JSONObject json = this.queryJson("/v2_get_card_by_custom_id", customUpdatedParams, new String[]{customId});
            String cardId;
            if (json != null) {
                if (json.getInt("code") == 200) {
                    JSONObject data = json.getJSONObject("data");
                    cardId = this.saveCard(data);
                    result.id = cardId;
                    result.code = 200;
                    result.msg = "ok";
                } else {
                    result.code = json.getInt("code");
                    result.msg = json.getString("msg");
                }
            } else {
                result.code = 403;
                result.msg = this.context.getString(R.string.MSG_NETWORK_ERROR);
            }
        } catch (Exception e) {
            e.printStackTrace();
            result.code = 403;
            result.msg = this.context.getString(R.string.MSG_NETWORK_ERROR);
        }
        return result;
    }
}
