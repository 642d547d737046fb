/*
 * Wraps the card server's form-posting endpoints for an Android client and mirrors many of their
 * results into CardProvider tables through a ContentResolver. Nearly every public method passes a
 * server path, a key array and a value array to queryJson; buildRequestBody pairs them by position
 * into a form or multipart body and appends session fields, executeRequest posts it with OkHttp,
 * and the reply is parsed into a JSONObject. Callers get back a Bundle with a "status" flag and a
 * message, a response model, or a plain value, while parsed rows are usually queued as
 * ContentProviderOperation lists and applied in one batch. The session token comes from findToken,
 * which reconciles the account manager with default preferences, and the device id comes from
 * getDeviceUuid, which caches the Android ID in preferences. Several syncs depend on order:
 * pending local like, pin, hide and delete states are pushed to the server before a full refresh
 * replaces the local rows.
 */
package app.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.util.Log;
import android.util.SparseArray;
import app.task.SubscribeTask;
import com.synera.cards.client.R;
import com.synera.cards.client.models.CartOrder;
import com.synera.cards.client.models.CartUpdateResponse;
import com.synera.cards.client.models.Credit;
import com.synera.cards.client.models.CreditResponse;
import com.synera.cards.client.models.CreditTransaction;
import com.synera.cards.client.models.CreditsPrice;
import com.synera.cards.client.models.CreditsPriceResponse;
import com.synera.cards.client.models.CreditsTransactionResponse;
import com.synera.cards.client.models.CustomerDetail;
import com.synera.cards.client.models.LineResponse;
import com.synera.cards.client.models.OnlineCard;
import com.synera.cards.client.models.Order;
import com.synera.cards.client.models.PaymentMethod;
import com.synera.cards.client.models.Response;
import com.synera.cards.client.models.ResultResponse;
import com.synera.cards.client.models.Rewards;
import com.synera.cards.client.models.ShipmentMethod;
import com.synera.cards.client.models.ShopCategory;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.services.CardSyncAdapterService;

import app.config.ApiConfig;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// API client that talks to the cards server and stores results.
// Client for the card server API: each request returns its outcome as a Bundle or a response model,
// and results that are kept locally are written through CardProvider.
/**
 * Calls the card backend and writes the parsed results into CardProvider tables through the
 * resolver. Each parameter-name array is paired by position with the value array passed next to
 * it.
 *
 * Client for the card server endpoints. Each key array below is paired by position with the values
 * array passed to queryJson, so a key's index must match the index of its value.
 *
 * Calls the card server endpoints and mirrors their results into the CardProvider tables. Each
 * String array lists the parameter keys sent with one endpoint.
 *
 * Wraps the card server endpoints. Most calls report through a Bundle whose "status" says whether
 * the call succeeded and whose "msg" carries either the server message or the network error text.
 */
public final class CardApi {
	/**
	 * Prefix for every server path: queryJson and login append paths such as "/v2_get_cards" to it
	 * unchanged, so the leading slash of each path is the only separator.
	 */
	private final String baseUrl;
	/**
	 * Each of these name lists is paired by position with an argument array passed to
	 * buildRequestBody. The order of names must match the order of the values.
	 * Each key array lists parameter names in the same order as the values passed with it to
	 * queryJson.
	 */
	private final String[] searchParams = new String[] { "card_id", "offset",
			"keyword", };
	/**
	 * Keys for getProductsForYou, which sends the card id and the page offset as text.
	 */
	private final String[] cardOffsetParams = new String[] { "card_id",
			"offset", };
	/**
	 * Keys for fetchCreditProducts when a category is given; with no keyword only the first three
	 * values are sent, so the keyword key is left out of the form.
	 */
	private final String[] cardOffsetCategoryKeywordParams = new String[] {
			"card_id", "offset", "category", "keyword" };
	/**
	 * Keys for fetchCreditProductsSimple, which always sends the literal "true" as the fortry
	 * value.
	 */
	private final String[] cardFortryParams = new String[] { "card_id",
			"fortry" };
	/**
	 * Keys for the amount-based updateCart; amount and time are turned into text with
	 * String.valueOf before sending.
	 */
	private final String[] purchaseParams = new String[] { "card_id",
			"product_id", "amount", "time" };
	/**
	 * Keys for the checkout form of the six-argument updateCart; shorter value arrays stop after
	 * shipping_address or shipping_method, and a token lands on omise_token here only when an
	 * address is also given.
	 */
	private final String[] cartParams = new String[] { "card_id", "note",
			"payment_method", "shipping_method", "shipping_address",
			"omise_token" };
	private final String[] orderKeys = new String[] { "card_id", "note",
			"payment_method", "shipping_method", "return_uri",
			"shipping_address", "order_id" };
	/**
	 * Same as orderKeys without shipping_address, so that an order id sent without an address
	 * still lands on order_id at the sixth position.
	 */
	private final String[] orderParams = new String[] { "card_id", "note",
			"payment_method", "shipping_method", "return_uri", "order_id" };
	/**
	 * Keys for updateCart when a token is given but no address: the token takes the fifth
	 * position, which is omise_token in this array.
	 */
	private final String[] checkoutParams = new String[] { "card_id", "note",
			"payment_method", "shipping_method", "omise_token" };
	private final String[] cardIdKeys = new String[] { "card_id" };
	/**
	 * Keys for getOrderDetail; the qr value is passed through exactly as the caller gives it.
	 */
	private final String[] orderDetailParams = new String[] { "card_id",
			"order_id", "qr" };
	/**
	 * Keys for getProductCategories.
	 */
	private final String[] cardIdInstanceParams = new String[] { "card_id" };
	/**
	 * Keys for reorderCart, which sends the card id and the id of the order to repeat.
	 */
	private final String[] cardOrderParams = new String[] { "card_id",
			"order_id" };
	/**
	 * Keys for syncCards. Because buildRequestBody pairs keys with values only up to the value
	 * count, the one-value form sends update alone and the three-value form adds lat and lon.
	 */
	private static final String[] updateParams = new String[] { "update",
			"lat", "lon", };
	/**
	 * Keys for getFeeds; app carries the name from getAppTypeName, and to and from are only sent
	 * when paging.
	 */
	private static final String[] shareParams = new String[] { "card_id",
			"app", "to", "from" };
	/**
	 * Keys for fetchCoupons; filter is "V", "I" or an empty string, and offset is the start of the
	 * page.
	 */
	private static final String[] cardFilterOffsetParams = new String[] {
			"card_id", "filter", "offset", };
	/**
	 * Keys for fetchCouponDetail.
	 */
	private static final String[] couponParams = new String[] { "card_id",
			"coupon_id" };
	/**
	 * Keys for syncPosts paging; a full refresh sends neither of them.
	 */
	private static final String[] dateRangeKeys = new String[] { "to", "from" };
	/**
	 * Keys for /v2_update_feed. Because that path is sent as multipart, an "image" value is read
	 * as a local file path and uploaded; updateFeed sends only the first two keys, commentFeed
	 * three or four.
	 */
	private static final String[] feedActionParams = new String[] { "feed_id",
			"action", "comment", "image" };
	/**
	 * Passed by getNews together with null values, which makes buildRequestBody send only the
	 * session fields.
	 */
	private static final String[] emptyArgs = new String[] {};
	/**
	 * Keys for syncOnlineCards, which sends just category "0" and the offset, leaving the other
	 * keys out.
	 */
	private static final String[] cardListParams = new String[] { "category",
			"offset", "keyword", "mode", "lat", "lon", };
	/**
	 * Keys for getOnlineCards when a keyword is given without the online-only filter; with no
	 * usable location the value array stops after keyword.
	 */
	private static final String[] listKeywordParams = new String[] {
			"category", "offset", "keyword", "lat", "lon" };
	/**
	 * Keys for the featured listing, where mode carries "featured" and no location is sent.
	 */
	private static final String[] browseParams = new String[] { "category",
			"offset", "mode", "lat", "lon" };
	/**
	 * Keys for getOnlineCards with both a keyword and the online-only filter; mode carries
	 * "notown".
	 */
	private static final String[] categoryListParams = new String[] {
			"category", "offset", "keyword", "mode", "lat", "lon" };
	/**
	 * Keys for getOnlineCards without a keyword; mode carries "notown", "nearby" or "all", or is
	 * left out together with lat and lon when there is no usable location.
	 */
	private static final String[] categoryModeListParams = new String[] {
			"category", "offset", "mode", "lat", "lon" };
	/**
	 * Keys for fetchCardDetail.
	 */
	private static final String[] cardIdParams = new String[] { "card_id" };
	/**
	 * Keys for subscribeOnlineCard; pass carries the MD5 hex of the card password, or is left out
	 * when there is none.
	 */
	private static final String[] cardPassParams = new String[] { "card_id",
			"pass" };
	/**
	 * Keys for addCardComment; the image key holds a local file path and is uploaded as a
	 * multipart part.
	 */
	private static final String[] cardCommentImageParams = new String[] {
			"card_id", "comment", "image" };
	/**
	 * Keys for /v2_update_card; in this class action is one of pin, unpin, delete, noti, nonoti,
	 * hide or unhide.
	 */
	private static final String[] actionKeys = new String[] { "card_id",
			"action" };
	/**
	 * Keys for checkVersion: the installed version name, the literal "android" and the app id.
	 */
	private static final String[] appInfoKeys = new String[] { "version", "os",
			"custom_id" };
	/**
	 * Keys for registerPush; service is always "fcm" and custom_id carries appName.
	 */
	private static final String[] pushParams = new String[] { "service",
			"push_token", "custom_id" };
	/**
	 * App id read once from ContextUtils; several calls send it as custom_id, and it forms the
	 * middle part of the User-Agent header.
	 */
	private final String appName;
	/**
	 * Keys for loginWithFacebook, bound by position to its arguments: username goes to
	 * access_token, userId to user and the last argument to appid.
	 */
	private static final String[] loginParams = new String[] { "access_token",
			"user", "service", "model", "device_name", "os_version", "appid" };
	/**
	 * Keys for loginThirdParty, which fills service and appid with fixed values.
	 */
	private static final String[] loginDeviceParams = new String[] {
			"access_token", "service", "model", "device_name", "os_version",
			"appid" };
	/**
	 * Keys for useCode; feed_id is left out when the second argument is null.
	 */
	private static final String[] codeFeedParams = new String[] { "code",
			"feed_id" };
	/**
	 * Context used for preferences, resources, the account manager, broadcasts and the content
	 * resolver.
	 */
	private final Context context;
	/**
	 * Keys for getPoints; filter carries the optional second argument and is left out when that is
	 * null or empty.
	 */
	private static final String[] cardFilterParams = new String[] { "card_id",
			"filter" };
	/**
	 * Device id read once at construction; saveCards appends it to image URLs and login sends it
	 * as uuid, while request bodies call getSessionId again.
	 */
	private final String deviceUuid;
	/**
	 * Not final because syncCardFlags fetches it again from the context before querying.
	 */
	private ContentResolver resolver;
	/**
	 * Keys for confirmUsePoint, which passes the transaction id and the state unchanged.
	 */
	private static final String[] confirmPointParams = new String[] { "tid",
			"status" };
	/**
	 * Keys for usePointProduct; thaiid and creditcardid are sent only when a non-empty thaiId is
	 * given.
	 */
	private static final String[] linkParams = new String[] { "pp_id",
			"card_id", "thaiid", "creditcardid" };
	/**
	 * Keys for subscribeCard, which puts its code argument before its level argument to match this
	 * order.
	 */
	private static final String[] subscribeParams = new String[] { "card_id",
			"totp", "level" };
	private static final String[] cardSerialParams = new String[] { "serial",
			"card_id" };
	/**
	 * Keys for addPointTicket; card_id is left out when the card id is null.
	 */
	private static final String[] pointTicketParams = new String[] {
			"serial", "card_id" };
	/**
	 * Keys for getQrVerifyCode.
	 */
	private static final String[] cardIdOnlyParams = new String[] { "card_id" };
	/**
	 * Keys for loadPostComments: pid carries the feed id and to the newest comment time already
	 * held.
	 */
	private static final String[] giftParams = new String[] { "pid", "to",
			"from" };
	/**
	 * Keys for the comment delete calls made by deleteFeedComments.
	 */
	private static final String[] cidActionParams = new String[] { "cid",
			"action" };
	/**
	 * Keys for getRewards.
	 */
	private static final String[] cardOnlyParams = new String[] { "card_id" };
	/**
	 * Keys for bindReferrerCode.
	 */
	private static final String[] bindReferrerParams = new String[] {
			"card_id", "referrer_code" };
	/**
	 * Keys for bindPlasticCard; profile is "Y" or "N".
	 */
	private static final String[] barcodeParams = new String[] { "card_id",
			"card_barcode", "profile" };
	/**
	 * Keys for unbindPlasticCard, whose first argument fills card_id and second fills
	 * card_barcode.
	 */
	private static final String[] barcodeKeys = new String[] { "card_id",
			"card_barcode" };

	/**
	 * Keys for getCardByCustomId, which sends only custom_id.
	 */
	private static final String[] customUpdatedParams = new String[] {
		"custom_id", "updated"
	};

	/**
	 * Keys for fetchCredits.
	 */
	private static final String[] cardDetailParams = new String[] { "card_id" };

	/**
	 * Keys for getCreditsUsage.
	 */
	private static final String[] cardCdidParams = new String[] { "card_id",
			"cdid" };

	/**
	 * Keys for getCreditsPrice.
	 */
	private static final String[] cdidOnlyParams = new String[] { "card_id",
			"cdid" };
	/**
	 * Keys for createCreditsOrder.
	 */
	private static final String[] cdidCdpidParams = new String[] { "card_id",
			"cdid", "cdpid" };

	/**
	 * Key for getCreditsByPromptPay.
	 */
	private static final String[] promptPayParams = new String[] { "promptpay" };

	/**
	 * Sets the subscribed column of the online card whose _id matches cardId and notifies
	 * observers of CARDS_ONLINE_URI; setCardStatus, setFlagOn and setFlagOff call it with "W", "Y"
	 * and "N".
	 */
	private void updateSubscribed(final String cardId, final String value) {
		ContentValues values = new ContentValues();
		values.put("subscribed", value); //$NON-NLS-1$
		resolver.update(CardProvider.CARDS_ONLINE_URI, values,
				"_id LIKE ?", new String[] { cardId }); //$NON-NLS-1$
		resolver.notifyChange(CardProvider.CARDS_ONLINE_URI, null);
	}

	/**
	 * Reads the device id and the app id once; the session token is not cached and is looked up
	 * again for every request.
	 */
	public CardApi(final Context context, final String baseUrl) {
		this.baseUrl = baseUrl;
		this.context = context;
		this.resolver = context.getContentResolver();
		deviceUuid = getDeviceUuid(context);
		appName = ContextUtils.getAppId(context);
	}

	/**
	 * Builds the POST body for one server path. Keys and values are paired by index over the value
	 * count, so a value array shorter than its key array sends only the leading keys, and a null
	 * value drops its key. Example: updateParams with {"5"} sends update=5 and the session fields
	 * but no lat or lon. Paths naming the card comment or feed update endpoints become multipart;
	 * all others become a url-encoded form.
	 */
	private RequestBody buildRequestBody(String task, final String[] params,
			final String[] args) {
		RequestBody body = null;
		// The builder only gathers a masked copy of the fields for the debug log; it never becomes
		// part of the request.
		StringBuilder builder = new StringBuilder();
		Log.d("mymy param",task);
		builder.append("?");
		final Context context = this.context;
		// No keys, no values or an empty value array send only token (when findToken finds one),
		// uuid, locale and version; logout, getUid, getNews, loadCategories and the full syncPosts
		// request take this path.
		if (params == null || args == null || args.length <= 0) {
			FormBody.Builder formBuilder = new FormBody.Builder();
			String token = this.getSessionToken();
			if (token != null) {
				formBuilder.add("token", token);
			}
			formBuilder.add("uuid",getSessionId());
			formBuilder.add("locale",ContextUtils.getLanguage2(context));
			formBuilder.add("version",ContextUtils.getVersionName(context));
			return formBuilder.build();
		}


		// The loops index both arrays up to this count, so every value needs a key at the same
		// position.
		int count = args.length;
		// Multipart is chosen by a substring match on the path, so these two endpoints are the
		// only ones that can carry a file.
		if(task.contains("/v2_add_card_comment") || task.contains("/v2_update_feed")){
			// Multipart upload so that an attached image file can be sent
			MultipartBody.Builder  multipartBuilder = new MultipartBody.Builder();
			multipartBuilder.setType(MultipartBody.FORM);
			for(int i=0;i<count;++i) {
				if (args[i] != null) {
					// An image key holds a local file path; the file is added once as a raw part
					// with its own form-data header and again as a named part whose file name is
					// that path, both typed image/jpg.
					if(params[i].equalsIgnoreCase("image")){
						Headers partHeaders = Headers.of(new String[] { "Content-Disposition", "form-data; name=\"image\"" });
						RequestBody requestBody = RequestBody.create(MediaType.parse("image/jpg"), new File(args[i]));
						MultipartBody.Part part = MultipartBody.Part.create(partHeaders, requestBody);
						multipartBuilder.addPart(part);
						multipartBuilder.addFormDataPart("image",args[i], RequestBody.create(MediaType.parse("image/jpg"), new File(args[i])));
					}else{
						// Every other non-null value goes in as a plain form field under its own
						// key.
						multipartBuilder.addFormDataPart(params[i], args[i]);}
				}
			}

			// Session fields follow the caller's fields in the multipart body.
			multipartBuilder.addFormDataPart("token", this.getSessionToken());
			multipartBuilder.addFormDataPart("uuid", this.getSessionId());
			multipartBuilder.addFormDataPart("locale", ContextUtils.getLanguage2(context));
			multipartBuilder.addFormDataPart("version", ContextUtils.getVersionName(context));
			body = multipartBuilder.build();

		}else{
			FormBody.Builder formBuilder = new FormBody.Builder();
		// A null value is skipped, so the server sees the field as absent rather than empty; the
		// masked log still lists it as null.
		for(int i=0;i <count;++i) {
			builder.append(params[i]);
			builder.append("=");
			builder.append(args[i] == null ? "null" : "***");
			builder.append("&");
			Log.d("mymy param", params[i] +";***");
			String value = args[i];
			if(value != null) {
				formBuilder.add(params[i], value);
			}
		}


			// Only the task named exactly "login" skips token and uuid; login already carries uuid
			// among its own values, while every other task, including the third-party login paths,
			// gets both.
			if(!task.contentEquals("login")) {
				String token = this.getSessionToken();
				if (token != null) {
					formBuilder.add("token", token);
					builder.append("token=");
					builder.append("***");
					builder.append("&");
					Log.d("mymy param", "token;***");
				}

				formBuilder.add("uuid", this.getSessionId());
				builder.append("uuid=");
				builder.append(getSessionId());
				builder.append("&");
				Log.d("mymy param", "uuid;"+ getSessionId());
			}


			// Locale and version are added for every task, login included.
			formBuilder.add("locale", ContextUtils.getLanguage2(context));
			builder.append("locale=");
			builder.append(ContextUtils.getLanguage2(context));
			builder.append("&");
			formBuilder.add("version", ContextUtils.getVersionName(context));

			builder.append("version=");
			builder.append(ContextUtils.getVersionName(context));
			builder.append("&");
			Log.d("mymy queryString:", baseUrl + task + builder);
			body = formBuilder.build();
		}
			return body;
	}

	/**
	 * Reconciles two stored tokens: the "token" user data of the first account of the app's
	 * account type and the "token" key of default preferences. No account token returns the
	 * preference token, which may be null; two different tokens return null, so requests go out
	 * without one; otherwise the account token is returned. Example: account "a" with preference
	 * "b" gives null, account "a" with no preference gives "a".
	 */
	public static String findToken(final Context context) {
		String accountToken = null;
		String prefToken = null;
		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager.getAccountsByType(context
				.getResources().getString(R.string.account_type));
		if (accounts.length > 0) {
			accountToken = accountManager.getUserData(accounts[0],
					"token"); //$NON-NLS-1$
		}
		prefToken = PreferenceManager.getDefaultSharedPreferences(context)
				.getString("token", null); //$NON-NLS-1$
		final String token;
		if (accountToken == null) {
			token = prefToken;
		} else if (prefToken != null
				&& !accountToken.contentEquals(prefToken)) {
			// Account and preference tokens disagree
			token = null;
		} else {
			token = accountToken;
		}
		return token;
	}

	/**
	 * Applies one "cards" array from /v2_get_cards as a single batch on CARDS_URI: status A
	 * inserts, U updates by card_id, D deletes and any other status is skipped. After the batch
	 * the highest "changed" value seen, starting from the changed argument, is saved as
	 * lastchanged for the next incremental sync. token is only used in the image URLs of photo
	 * cards.
	 */
	private void saveCards(final JSONArray cards, final String token, int changed) throws JSONException {
		Log.d("mymy addcards", "start");
		final Uri uri = CardProvider.CARDS_URI;
		final int len = cards.length();
		final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		// The array is walked from last to first, so when a reply repeats a card id the entry
		// nearer the front is queued last and wins.
		for (int cardIndex = len - 1; cardIndex >= 0; --cardIndex) {
			final ContentValues values = new ContentValues();
			final JSONObject object = cards.getJSONObject(cardIndex);
			// Ids starting with "OL" are online cards configured from their feature list; any
			// other card is a photo card whose image rows are rebuilt.
			final boolean online = object.getString("card_id").startsWith(
					"OL");
			String cardId = object.getString("card_id"); //$NON-NLS-1$
			Log.d("mymy addcards", cardId + ";" + online);

			values.put("card_id", cardId); //$NON-NLS-1$
			String status = object.getString("status"); //$NON-NLS-1$

			Log.d("mymy addcards0.3", cardId+";"+status);

			// Only A and U build full rows; D becomes a delete by card_id, and any other status
			// adds nothing to the batch.
			if ((status.contentEquals("A"))
					|| (status.contentEquals("U"))) {
				String categoryId = object.getString("cat_id"); //$NON-NLS-1$
				String category = object.getString("category"); //$NON-NLS-1$
				Log.d("mymy addcards0.4", cardId+";"+categoryId);
				// JSON null reaches here as the string "null", since getString converts it. Such a
				// card is stored under cat_id "8" as "others" with status U, so even a card sent
				// with A takes the update branch further down.
				if ((categoryId == null)  || (categoryId.contentEquals("null"))) {
					Log.d("mymy addcards0.5", cardId+";"+categoryId);
					categoryId = "8";
					category = "others";
					status = "U";
				}
				Log.d("mymy addcards1", cardId+";");
				values.put("status", status); //$NON-NLS-1$
				values.put("category", category); //$NON-NLS-1$
				values.put("cat_id", categoryId); //$NON-NLS-1$
				values.put("pin", object.getString("pin")); //$NON-NLS-1$ //$NON-NLS-2$
				values.put("card_description", object //$NON-NLS-1$
						.getString("description")); //$NON-NLS-1$
				// sscreated is optional, while created and expire_date are required; a missing
				// required key aborts the whole sync with JSONException.
				if (object.has("sscreated")) { //$NON-NLS-1$
					values.put("sscreated", object.getInt("sscreated")); //$NON-NLS-1$ //$NON-NLS-2$
				}
				values.put("created", object.getInt("created")); //$NON-NLS-1$ //$NON-NLS-2$
				values.put("expire_date", object //$NON-NLS-1$
						.getInt("expire_date")); //$NON-NLS-1$
				Log.d("mymy addcards2", cardId+";");
					// unique_id is optional: a missing or non-integer value only logs and leaves
					// the column out.
					try {
						values.put("unique_id", object.getInt("unique_id")); //$NON-NLS-1$ //$NON-NLS-2$
					} catch (Exception e) {
						e.printStackTrace();
					}

				final int threchange = object.getInt("changed"); //$NON-NLS-1$

				values.put("changed", threchange); //$NON-NLS-1$
				// Keeps the running maximum: starting from 100 with cards changed at 120 and 90,
				// 120 ends up saved.
				changed = threchange > changed ? threchange : changed;

				String thumbnail = null;
				String full = null;
				Log.d("mymy addcards3", cardId+";");
				if (online) {
					Log.d("mymy  add online",cardId);
					// Online cards derive both image URLs from the "images" base; the crop form is
					// the one stored as thumb_id further down.
					thumbnail = object.getString("images") + "/crop";
					full = object.getString("images") + "/full";
					Log.d("mymy card online",thumbnail);
					// The menu array is stored as its JSON text.
					if (object.has("menu")) {
						JSONArray menuArr = object
								.getJSONArray("menu");
						menuArr.toString();
						values.put("menu_config", menuArr.toString());
					}
					// type_coupon starts at 0; use_coupon_no_qr sets 1, use_coupon_with_qr sets 2
					// and use_coupon_by_merchant adds 3, so the value depends on the order of the
					// list. Example: ["use_coupon_with_qr","use_coupon_by_merchant"] gives 5,
					// while the reverse order gives 2.
					int type_coupon = 0;
					final JSONArray array = object.getJSONArray("app");
					int enabled=0;
					int appIndex = 0;
					// Each recognised feature sets its has_ column to 1. Features absent from the
					// list are not written, so on an update the stored column keeps its old value
					// rather than dropping to 0.
					for (int arr = array.length(); appIndex < arr; ++appIndex) {
						String app = array.getString(appIndex);
						Log.d("mymy apps", app);
						if (app.contentEquals("comment")) {
							enabled = 1;
							values.put("has_comment", enabled);
						} else if (app
								.contentEquals("helpdesk")) {
							enabled = 1;
							values.put("has_helpdesk", enabled);
						} else if (app.contentEquals("shop")) {
							enabled = 1;
							values.put("has_shop", enabled);
						} else if (app
								.contentEquals("shop_buy")) {
							enabled = 1;
							values.put("has_shop_buy", enabled);
						} else if (app
								.contentEquals("coupon")) {
							enabled = 1;
							values.put("has_coupon", enabled);
						}
						else if (app
								.contentEquals("self_redeem_points")) {
							enabled = 1;
							values.put("has_self_redeem", enabled);
						}
						else if (app
								.contentEquals("enable_referrer")) {
							enabled = 1;
							values.put("has_referer", enabled);
						}
						else if (app
								.contentEquals("enable_plastic")) {
							enabled = 1;
							values.put("has_plastic", enabled);
						}
						else if (app
								.contentEquals("point")) {
							enabled = 1;
							values.put("has_point", enabled);
						}
						else if (app
								.contentEquals("credits")) {
							enabled = 1;
							values.put("has_credits", enabled);
						}
						else if (app
								.contentEquals("offlinepoint")) {
							enabled = 1;
							values.put("has_offlinepoint", enabled);
						}
						else if (app
								.contentEquals("commentpost")) {
							enabled = 1;
							values.put("has_commentpost", enabled);
						} else if (app
								.contentEquals("use_coupon_no_qr")) {
							type_coupon = 1;
						} else if (app
								.contentEquals("use_coupon_with_qr")) {
							type_coupon = 2;
						}else if (app
								.contentEquals("use_coupon_by_merchant")) {
							type_coupon +=3;
						}else if (app
								.contentEquals("use_point_no_qr")) {
							// Only one point mode is kept: the last of the three point names in
							// the list wins.
							values.put("type_point", 0);
						} else if (app
								.contentEquals("use_point_with_qr")) {
							values.put("type_point", 1);
						}else if (app
								.contentEquals("use_point_by_merchant")) {
							values.put("type_point", 2);
						}
					}
					values.put("type_coupon", type_coupon);
					// noti and hide come from Y/N strings; mnoti and mhide are reset to 0, which
					// discards local toggles that syncCardFlags has not yet pushed.
					final int noti = object.getString("noti")
							.contentEquals("Y") ? 1 : 0;
					final int type = CardDatabaseHelper.ONLINE;
					values.put("card_type", 0);
					values.put("noti", noti);
					values.put("mnoti", 0);
					values.put("hide",
							object.getString("hide").contentEquals("Y") ? 1
									: 0);
					values.put("mhide", 0);
					values.put("img_update",
							object.getString("img_updated"));
					if (object.has("level_id")) {
						String level = object.getString("level_id");
						Log.d("mymy level", level);
						// A JSON null level reads as the text "null" and is stored as an empty
						// string instead.
						if ((level == null)
								|| (level.contentEquals("null"))) {
							level = "";
						}
						Log.d("mymy level_id", level);
						values.put("level_id", level);
					}
					// branch gets the same null-to-empty treatment as level_id.
					if (object.has("branch")) {
						String branch = object.getString("branch");
						Log.d("mymy branch", branch);
						if ((branch == null)
								|| (branch.contentEquals("null"))) {
							branch = "";
						}
						Log.d("mymy branch", branch);
						values.put("branch", branch);
					}
				} else {
					Log.d("mymy  add photo",cardId);
					final int type = CardDatabaseHelper.ONLINE;
					// Photo cards are stored with card_type 1; online cards use 0.
					values.put("card_type", 1);
					final JSONArray arr = object.getJSONArray("images");
					int index = arr.length() - 1;
					Log.d("mymy_card photo", index+";");
					thumbnail = object.getString("images_thumb");
					boolean found_default = false;
					int j = 1;

					// The card's image rows are deleted at once through the resolver, while the
					// new rows are only queued in the batch applied at the end.
					resolver.delete(CardProvider.IMAGES_REAL_URI,
							"card_id like ?",
							new String[] { object.getString("card_id") });

					// Images are walked from last to first and local_id counts up from 1 in that
					// walk, so local_id 1 belongs to the last image of the array.
					for (; index >= 0; --index) {
						final JSONObject image = arr.getJSONObject(index);
						Log.d("mymy_card photo d", index+";"+ image.getInt("thumb"));

						// The stored URL embeds the current token and device id, and image_id is
						// the MD5 hex of that full URL, so the id of the same image changes when
						// the token changes.
						String url = ApiConfig.BASE_URL
								+ image.getString("path");
						url += "?token=" + token + "&uuid=" + deviceUuid;
						String hash = CardApi.md5Hex(url);
						int order = image.getInt("order");
						String fid = image.getString("fid");

						int thumb = image.getInt("thumb");
						ContentValues contentValues = new ContentValues();
						contentValues
								.put("card_id",
										object.getString("card_id"));
						contentValues
								.put("img_order", order);
						contentValues.put("img_url", url);
						contentValues
								.put("image_id", hash);
						contentValues.put("status", "N");
						contentValues
								.put("fid", fid);
						contentValues.put("local_id", j);
						++j;

						// Every image flagged thumb 1 keeps defaultOrder 1; index 0 is visited
						// last, so by then found_default reflects the whole array. Example: three
						// images with none flagged give defaultOrder 1 only to the image at index
						// 0.
						if (thumb == 1) {
							found_default = true;
						}

						// Without a flagged thumbnail the first image becomes the default
						if (index == 0 && !found_default) {
							thumb = 1;
						}
						contentValues
								.put("defaultOrder",
										thumb);

						operations
								.add(ContentProviderOperation
										.newInsert(
												CardProvider.IMAGES_REAL_URI)
										.withValues(contentValues).build());
					}
				}
				// thumb_id needs more than one character; the crop URL of an online card always
				// qualifies, and photo cards have no full URL, so their images_thumb is the only
				// candidate.
				if (thumbnail != null && thumbnail.length() > 1) {
					values.put("thumb_id", thumbnail);
				} else if (full != null && full.length() > 1) {
					values.put("thumb_id", full);
				}

				values.put("name", object.getString("name")); //$NON-NLS-1$ //$NON-NLS-2$

				// A inserts a new row; U, including the forced U above, updates the rows whose
				// card_id matches.
				if (status.contentEquals("A")) {
					operations.add(ContentProviderOperation.newInsert(uri)
							.withValues(values).build());
				} else {
					operations.add(ContentProviderOperation
							.newUpdate(uri)
							.withValues(values)
							.withSelection("card_id like ?",
									new String[] { cardId }).build());
				}
			} else if (status.contentEquals("D")) {
				operations.add(ContentProviderOperation.newDelete(uri)
						.withSelection("card_id like ?",
								new String[] { cardId }).build());
			}
		}
		Log.d("mymy addcards", "end0");

		try {
			// The whole batch goes to the provider in one call under the authority string used by
			// every batch in this class; remote or operation failures are only logged.
			resolver.applyBatch("com.synera.card.client.mockup", operations);
		} catch (final RemoteException _e) {
			// Ignore.
			_e.printStackTrace();
		} catch (final OperationApplicationException _e) {
			// Ignore.
			_e.printStackTrace();
		}
		this.saveLastChanged(changed);
		Log.d("mymy addcards", "end1");
	}

	/**
	 * Returns the id cached under "muuid" in default preferences. On first use it reads
	 * Settings.Secure.ANDROID_ID and stores it with a synchronous commit, so later calls keep
	 * returning that first value.
	 */
	public static String getDeviceUuid(final Context context) {
		String deviceUuid = PreferenceManager.getDefaultSharedPreferences(
				context).getString("muuid", null); //$NON-NLS-1$
		if (deviceUuid == null) {
			deviceUuid = Settings.Secure.getString(
					context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			final SharedPreferences.Editor editor = PreferenceManager
					.getDefaultSharedPreferences(context).edit();
			editor.putString("muuid", deviceUuid); //$NON-NLS-1$
			editor.commit();
		}
		return deviceUuid;
	}

	/**
	 * Maps a feed type to its table: 1 comment feeds, 2 coupon feeds, 0 and any other value the
	 * general feeds; getAppTypeName gives the matching "app" name sent to the server.
	 */
	private static Uri uriForTask(final int task) {
		Log.d("mymy checktask apps geturi", ";"+task+"");

		final Uri uri;
		switch (task) {
		case 0:
			uri = CardProvider.FEEDS_URI;
			break;
		case 1:
			uri = CardProvider.COMMENT_FEEDS_URI;
			break;
		case 2:
			uri = CardProvider.COUPON_FEEDS_URI;
			break;
		default:
			uri = CardProvider.FEEDS_URI;
			break;
		}

		return uri;
	}
	/**
	 * Posts one request to baseUrl + task and parses the reply. A null or empty reply, which
	 * covers network failures, timeouts and non-2xx statuses, returns null, so callers must check;
	 * a reply that is not JSON throws JSONException to the caller. A reply without "msg" is still
	 * returned.
	 */
	private JSONObject queryJson(String task, String[] params, String[] args) throws JSONException {
		String response;
		JSONObject result = null;
		Context context = this.context;
		final long started = System.currentTimeMillis();
		Log.d("jsonQuery:", baseUrl + task);
		// buildRequestBody never returns null, so executeRequest always sends a POST from here.
		response = executeRequest(baseUrl + task, this.buildRequestBody(task, params, args));
		Log.d("jsonQuery2:", baseUrl + task);
		Log.d("mymy rawjson",";"+response);
		// An empty body counts as no reply, the same as a failed request.
		if ((response != null) && (!response.isEmpty())) {
			result = new JSONObject(response);
			try {
				String message = result.getString("msg");
				// A rejected session drops the stored accounts
				if ((message != null) && (message.equalsIgnoreCase("Access Denied"))) {
					// Removing the accounts does not stop the reply from being returned; the
					// caller still sees the server's message.
					AccountManager accountManager = AccountManager.get(context);
					Account[] accounts = accountManager.getAccountsByType(context.getResources().getString(R.string.account_type));
					for (int i = 0; i < accounts.length; i++) {
						accountManager.removeAccount(accounts[i], null, null);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		Log.d("jsonQuerytime:", baseUrl + task+";"+ (System.currentTimeMillis() - started));

		return result;
	}

	/**
	 * Lowercase hex of the MD5 of the UTF-8 bytes, always 32 characters; the mask turns a byte of
	 * -1 into "ff" rather than a sign-extended value. It returns null only if UTF-8 or MD5 were
	 * unavailable. Used for image ids, the card password and the login password.
	 */
	private static String md5Hex(final String raw) {
		try {
			final byte[] bytes = raw.getBytes("UTF-8"); //$NON-NLS-1$
			final MessageDigest digest = MessageDigest.getInstance("MD5"); //$NON-NLS-1$
			final byte[] digested = digest.digest(bytes);
			final StringBuilder builder = new StringBuilder(
					digested.length * 2);
			for (final byte b : digested) {
				builder.append(String.format("%02x", b & 0xff)); //$NON-NLS-1$
			}
			return builder.toString();
		} catch (final UnsupportedEncodingException _e) {
			// Ignore.
			_e.printStackTrace();
		} catch (final NoSuchAlgorithmException _e) {
			// Ignore.
			_e.printStackTrace();
		}

		return null;

	}

	/**
	 * Reads the nested "customer" object; all seven keys are required, and any missing one throws
	 * and fails the whole cart parse.
	 */
	private static CustomerDetail parseCustomer(final JSONObject jsonObj)
			throws JSONException {
		final CustomerDetail customer = new CustomerDetail();
		final JSONObject customerObj = jsonObj.getJSONObject("customer");
		customer.address = customerObj.getString("address");
		customer.lname = customerObj.getString("lname");
		customer.fname = customerObj.getString("fname");
		customer.mail = customerObj.getString("mail");
		customer.tel = customerObj.getString("tel");
		customer.social = customerObj.getString("social");
		customer.uid = customerObj.getString("uid");
		return customer;
	}

	/**
	 * Folds day names into a bit mask with MON as bit 0 up to SUN as bit 6. Example: ["MON","FRI"]
	 * gives 1 | 0x10 = 17. Unknown names are ignored and an empty array gives 0.
	 */
	private static int weekdayMask(final JSONArray days) throws JSONException {
		int mask = 0;
		for (int n = days.length(), i = 0; i < n; ++i) {
			final String day = days.getString(i);
			if (day.contentEquals("MON")) {
				mask |= 1;
			} else if (day.contentEquals("TUE")) {
				mask |= 2;
			} else if (day.contentEquals("WED")) {
				mask |= 4;
			} else if (day.contentEquals("THU")) {
				mask |= 8;
			} else if (day.contentEquals("FRI")) {
				mask |= 0x10;
			} else if (day.contentEquals("SAT")) {
				mask |= 0x20;
			} else if (day.contentEquals("SUN")) {
				mask |= 0x40;
			}
		}
		return mask;
	}

	/**
	 * This map is shared by all instances. sendCardSms looks up a rounded price here to build the
	 * SMS destination.
	 * Keys not listed here make get() return null.
	 */
	public static final SparseArray<String> codeNames = new SparseArray<String>();
	static {
		// Keys are whole prices after sendCardSms rounds with Math.round: "48.6" becomes 49 and
		// finds an entry, while "48.4" becomes 48 and does not.
		codeNames.put(10, "501"); //$NON-NLS-1$
		codeNames.put(20, "502"); //$NON-NLS-1$
		codeNames.put(30, "503"); //$NON-NLS-1$
		codeNames.put(49, "504"); //$NON-NLS-1$
		codeNames.put(79, "507"); //$NON-NLS-1$
		codeNames.put(99, "509"); //$NON-NLS-1$
		codeNames.put(149, "514"); //$NON-NLS-1$
	}

    private static final String[] cardSearchParams;
    private static final String[] cardModeParams;
    private static final String[] barcodeProfileParams;
    private static final String[] promptpayParams;

    static {
        cardSearchParams = new String[]{"category", "offset", "keyword", "lat", "lon"};
        cardModeParams = new String[]{"category", "offset", "mode", "lat", "lon"};
        barcodeProfileParams = new String[]{"card_id", "card_barcode", "profile"};
        promptpayParams = new String[]{"promptpay"};
    }

    /**
     * Inserts one card row from a single card object and returns its card_id. It always inserts,
     * never updates, and treats the card like the online branch of saveCards, but stores no
     * sscreated, level_id, branch or img_update and does not touch lastchanged.
     */
    private String saveCard(JSONObject json) throws JSONException {
        ContentValues contentvalues = new ContentValues();
        String cardId = json.getString("card_id");
        contentvalues.put("card_id", cardId);
        String catId = json.getString("cat_id");
        String category = json.getString("category");
        String status = json.getString("status");
        // JSON null arrives as the text "null"; such cards take the same cat_id "8", "others" and
        // status U defaults as in saveCards.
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
        // changed must be present, or getInt throws, but its value is not stored.
        json.getInt("changed");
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
        for (int k = 0; k < coupons; k++) {
            String featureString = featuresArray.getString(k);
            Log.d("mymy apps", featureString);
            if (featureString.contentEquals("comment")) {
                contentvalues.put("has_comment", 1);
            } else if (featureString.contentEquals("helpdesk")) {
                contentvalues.put("has_helpdesk", 1);
            } else if (featureString.contentEquals("shop")) {
                contentvalues.put("has_shop", 1);
            } else if (featureString.contentEquals("shop_buy")) {
                contentvalues.put("has_shop_buy", 1);
            } else if (featureString.contentEquals("coupon")) {
                contentvalues.put("has_coupon", 1);
            } else if (featureString.contentEquals("self_redeem_points")) {
                contentvalues.put("has_self_redeem", 1);
            } else if (featureString.contentEquals("enable_referrer")) {
                contentvalues.put("has_referer", 1);
            } else if (featureString.contentEquals("enable_plastic")) {
                contentvalues.put("has_plastic", 1);
            } else if (featureString.contentEquals("point")) {
                contentvalues.put("has_point", 1);
            } else if (featureString.contentEquals("credits")) {
                contentvalues.put("has_credits", 1);
            } else if (featureString.contentEquals("offlinepoint")) {
                contentvalues.put("has_offlinepoint", 1);
            } else if (featureString.contentEquals("commentpost")) {
                contentvalues.put("has_commentpost", 1);
            } else if (featureString.contentEquals("use_coupon_no_qr")) {
                feature = 1;
            } else if (featureString.contentEquals("use_coupon_with_qr")) {
                feature = 2;
            } else if (featureString.contentEquals("use_coupon_by_merchant")) {
                // type_coupon follows the same order-dependent rule as saveCards: with_qr then
                // by_merchant gives 5, by_merchant then with_qr gives 2.
                feature += 3;
            } else if (featureString.contentEquals("use_point_no_qr")) {
                contentvalues.put("type_point", 0);
            } else if (featureString.contentEquals("use_point_with_qr")) {
                contentvalues.put("type_point", 1);
            } else if (featureString.contentEquals("use_point_by_merchant")) {
                contentvalues.put("type_point", 2);
            }
        }
        contentvalues.put("type_coupon", Integer.valueOf(feature));
        topup = json.getString("noti").contentEquals("Y");
        int cardType = CardDatabaseHelper.NONE;
        contentvalues.put("card_type", 0);
        contentvalues.put("noti", Integer.valueOf(topup ? 1 : 0));
        contentvalues.put("mnoti", 0);
        contentvalues.put("hide", Integer.valueOf(json.getString("hide").contentEquals("Y") ? 1 : 0));
        contentvalues.put("mhide", 0);
        // imgSmall always ends in "/crop", so it is always longer than one character and thumb_id
        // is always the crop URL.
        if (imgSmall != null && imgSmall.length() > 1) {
            contentvalues.put("thumb_id", imgSmall);
        } else if (imgLarge != null && imgLarge.length() > 1) {
            contentvalues.put("thumb_id", imgLarge);
        }
        String name = json.getString("name");
        contentvalues.put("name", name);
        resolver.insert(CardProvider.CARDS_URI, contentvalues);

        return cardId;
    }

    /**
     * Builds Order items from the cart's "detail" array; currency is taken from the cart object
     * and copied into each item, and canbuy is always true.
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
            // price_before_discount is required as a key but parsed leniently: "12.5" gives 12.5
            // and any non-numeric text leaves 0.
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

    /**
     * Builds the cart's payment methods and sorts them with PaymentMethodComparator;
     * pickPaymentMethod later takes the first active one in this sorted order.
     */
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
            // A method counts as active when current is "1" or status is "A"; either key may be
            // absent, which counts as false.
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
     * Turns a product list reply into a Response. Code 200 sets status true and msg "ok", reads
     * the optional "total" into size and builds one Order per "data" item; any other code returns
     * status false with the server's msg. A null resp throws NullPointerException, which each
     * caller catches. name becomes the last Order argument and cardId the second;
     * fetchCreditProducts passes its own card id as name and idStr as cardId.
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
                    // try "Y" marks a trial product, and only then are image_try, image_guide and
                    // image_logo read; otherwise all three are empty strings.
                    isTried = deemObj.has("try") ? deemObj.getString("try").contentEquals("Y") : false;
                    // An item without can_buy inherits original_canbuy from the caller.
                    if (deemObj.has("can_buy")) {
                        canbuy_ = deemObj.getString("can_buy").contentEquals("Y");
                    } else {
                        canbuy_ = original_canbuy;
                    }
                    if (isTried) {
                        imageTry = deemObj.getString("image_try");
                        imageGuide = deemObj.getString("image_guide");
                        image = deemObj.getString("image_logo");
                    } else {
                        image = "";
                        imageGuide = "";
                        imageTry = "";
                    }
                    ArrayList images = null;
                    // images is optional; the list stays null when the key is missing or the array
                    // is empty.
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

                    // price_before_discount is parsed leniently, so unparsable text gives 0, while
                    // product_price must parse as a float or the whole reply fails.
                    float beforeDiscount = 0.0f;
                    String beforeDiscountStr = deemObj.getString("price_before_discount");
                    if (beforeDiscountStr != null) {
                        try {
                            beforeDiscount = Float.valueOf(beforeDiscountStr);
                        } catch (Exception e) {
                            beforeDiscount = 0.0f;
                        }
                    }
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
                            Float.parseFloat(deemObj.getString("product_price")),
                            beforeDiscount,
                            isTried,
                            imageGuide,
                            image,
                            canbuy_,
                            images,
                            address,
                            name);

                    // currency is read per item here, unlike parseOrders, which takes it from the
                    // parent object.
                    order.currency = deemObj.getString("currency");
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

    /**
     * Builds shipment methods, copying the cart's shipping_address, or an empty string when
     * absent, into each one, then sorts them with ShipmentMethodComparator.
     */
    private static ArrayList parseShipmentMethods(JSONObject json) throws JSONException {
        ArrayList list = new ArrayList();
        JSONArray shippingArray = json.getJSONArray("available_shipping_method");
        String address = json.has("shipping_address") ? json.getString("shipping_address") : "";

        int count = shippingArray.length();
        for (int i = 0; i < count; i++) {
            JSONObject shippingObj = shippingArray.getJSONObject(i);
            ShipmentMethod shipping = new ShipmentMethod();
            shipping.id = shippingObj.getInt("id");
            shipping.name = shippingObj.getString("name");
            shipping.remark = shippingObj.getString("remark");
            // value1 to value3 are optional and stay unset when absent.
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
     * Sends one request synchronously and returns the body text only for a 2xx status; any other
     * status, a timeout or an I/O failure returns null. A null body makes a GET, used by the place
     * searches; otherwise a POST. A new client is built on every call with one-minute connect and
     * write timeouts and a fifteen-minute read timeout.
     */
    private String executeRequest(String urlString, RequestBody requestBody) {
        Log.d("mymy url", urlString);

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.MINUTES;
        clientBuilder.connectTimeout(1L, unit);
        clientBuilder.writeTimeout(1L, unit);
        clientBuilder.readTimeout(15L, unit);
        if (!urlString.contains("v2_login_get_cards") && !urlString.contains("/v2_login_third_party")) {
            urlString.contains("v2_login");
        }
        OkHttpClient client;
        try {
            client = clientBuilder.build();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return null;
        }

        String appName = this.appName;
        Context context = this.context;
        try {
            Request req;
            // GET requests carry "Android;<app id>;<version>" as User-Agent, with no token field.
            if (requestBody == null) {
                // Get request
                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url(urlString);
                requestBuilder.header("User-Agent",
                        "Android;" + appName + ";" + ContextUtils.getVersionName(context));
                req = requestBuilder.build();
            } else {
                // Post request
                String token = PreferenceManager.getDefaultSharedPreferences(context).getString("token",
                        null);
                // The User-Agent token comes from default preferences only, without findToken's
                // reconciliation with the account; a missing token leaves an empty last field, as
                // in "Android;app;1.0;".
                if (token == null) {
                    token = "";
                }
                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url(urlString);
                requestBuilder.header("User-Agent",
                        "Android;" + appName + ";" + ContextUtils.getVersionName(context) + ";"
                            + token);
                requestBuilder.method("POST", requestBody);
                req = requestBuilder.build();
            }

            try {
                // The call blocks, so this must run off the main thread, where Android refuses
                // network access.
                okhttp3.Response resp = client.newCall(req).execute();
                if (resp.isSuccessful()) {
                    // Reading the body as a string consumes it and closes the response.
                    return resp.body().string();
                }
                // A non-2xx response is closed to release its connection before null is returned.
                resp.close();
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
     * Returns the server's payment method unless it is null, empty or the text "null"; otherwise
     * the id of the first active method in sorted order, else the id of the first method. With a
     * blank server value the list must be non-empty, since get(0) is reached when none is active.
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
     * Same selection as pickPaymentMethod, applied to shipment methods.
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

    /**
     * Sends a delete for every comment of the feed marked locally with mdelete=1. The per-comment
     * result is not returned and the local rows stay as they are; loadPostComments removes all the
     * feed's comment rows after its full reload succeeds, so this must run before that reload.
     */
    private void deleteFeedComments(String feedId) {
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
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Builds one coupon row for the coupon feed tables. Returns null when any required key is
     * missing, so callers get null instead of an exception. Example: a coupon without live_begin
     * gets duration "0", live_begin -1 and received equal to created.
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
            // limited is stored as a Boolean from a Y/N string.
            values.put("limited", Boolean.valueOf(couponObject.getString("limited").contentEquals("Y")));

            // isNull is true for both a missing key and JSON null, and either gives 255, which has
            // all seven day bits of weekdayMask set.
            if (couponObject.isNull("usable_day")) {
                values.put("useflag", 255);
            } else {
                values.put("useflag", Integer.valueOf(weekdayMask(couponObject.getJSONArray("usable_day"))));
            }

            // Only live coupons carry live_begin; when it is present, duration, duration_type,
            // pass_code, use_date and received must all be present too.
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
                values.put("live_begin", -1);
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
     * Gives the "app" value sent by getFeeds: 1 comment, 2 coupon, any other type default,
     * matching the tables chosen by uriForTask.
     */
    private static String getAppTypeName(int grpnum) {
        Log.d("mymy checktask apps getappstring", grpnum + ";");
        switch (grpnum) {
        case 1:
            return "comment";
        case 2:
            return "coupon";
        default:
            return "default";
        }
    }

    /**
     * Stores lastchanged with a synchronous commit; syncCards sends it as update once newsync is
     * false, and the login methods reset it to 0.
     */
    private void saveLastChanged(int lastChanged) {
        Context context = this.context;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("lastchanged", lastChanged);
        editor.commit();
    }

    /**
     * Downloads card changes and applies them. The first sync after a login, when newsync is true
     * or unset, sends update 0; later syncs send the stored lastchanged. It returns false on any
     * exception before newsync is cleared, so the next call repeats the full request; a null reply
     * still clears newsync and returns true.
     */
    public final Boolean syncCards() {
        Context context = this.context;
        Uri cards_uri = CardProvider.CARDS_URI;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Boolean newSync = sp.getBoolean("newsync", true);
        int lastChanged = 0;
        if (!newSync) {
            lastChanged = PreferenceManager.getDefaultSharedPreferences(context).getInt("lastchanged", 0);
        }
        Log.d("mymy getChards changed", lastChanged + ":");
        double lat = 0;
        double lng = 0;
        try {
            lat = ContextUtils.getLatitude(context);
            lng = ContextUtils.getLongitude(context);
            JSONObject json = null;
            // Coordinates above 900 cannot be real positions, so the request goes out with only
            // update, and buildRequestBody drops lat and lon.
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
                // saveCards receives lastChanged as the floor of the running maximum it stores.
                saveCards(json.getJSONArray("cards"), getSessionToken(), lastChanged);
                clearNewLoginFlag();
                JSONObject nearObj = json.getJSONObject("near");
                Iterator<String> cardIds = nearObj.keys();

                // update card nears
                ContentValues nearSetting = new ContentValues();
                // All cards drop to nears 0 before the cards named in "near" are ranked.
                nearSetting.put("nears", 0);
                resolver.update(cards_uri, nearSetting, null, null);
                // Near cards get Integer.MIN_VALUE, MIN_VALUE + 1 and so on in the order keys()
                // yields them, so all of them sort below the 0 of every other card.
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
                // Unread counts are reset to 0 on every card first, so cards missing from
                // unread_feeds end up at 0.
                Iterator<String> keys = unread.keys();
                ContentValues resetValues = new ContentValues();
                resetValues.put("unread_feeds", 0);
                resolver.update(cards_uri, resetValues, null, null);
                while (keys.hasNext()) {
                    String cardId_ = keys.next();
                    int feeds_count = unread.getInt(cardId_);
                    ContentValues countValues = new ContentValues();
                    countValues.put("unread_feeds", Integer.valueOf(feeds_count));
                    resolver.update(cards_uri, countValues,
                            "card_id like ?", new String[] { cardId_ });
                }
            }
        } catch (JSONException jsonException) {
            return false;
        } catch (Exception ex) {
            return false;
        }

        // newsync is cleared only after a run without exceptions.
        if (newSync == true) {
            ContextUtils.setNewSync(context, false);
        }
        return true;
    }

	/** Loads category ids, refreshing card counts of stored categories or fetching them from the server. */
	public final String[] loadCategories() {
		// Count cards for each category.
		String[] catIds = null;
		// Local path: when more than one category is stored, each numcard is recounted from
		// CARDS_URI and the stored ids are returned without a request.
		Cursor cursor = resolver.query(CardProvider.CATEGORIES_URI,
				new String[] { "cat_id" }, null, null, null);
		// With no stored category, or exactly one, catIds stays null and the list is fetched from
		// the server below.
		if (cursor != null && cursor.getCount() > 1) {
			catIds = new String[cursor.getCount()];
			int index = 0;
			ContentValues values = new ContentValues();
			ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
			while (cursor.moveToNext()) {
				String catId = cursor.getString(0);
				catIds[index++] = catId;
				Cursor cardCursor = resolver.query(CardProvider.CARDS_URI,
						new String[] { "card_id" }, "cat_id LIKE ?",
						new String[] { catId }, null);
				// numcard counts the local cards whose cat_id matches.
				values.put("numcard", cardCursor.getCount());
				cardCursor.close();
				operations.add(ContentProviderOperation
						.newUpdate(CardProvider.CATEGORIES_URI)
						.withValues(values)
						.withSelection("cat_id LIKE ?",
								new String[] { catId }).build());
			}
			try {
				resolver.applyBatch("com.synera.card.client.mockup", operations);
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (OperationApplicationException e) {
				e.printStackTrace();
			}
			cursor.close();
		}
		// Server path: each category from /v2_get_store_categories is inserted or updated by
		// cat_id with its names and local card count. A null reply or bad JSON returns null; batch
		// failures are only logged and the ids are still returned.
		if (catIds == null) {
			final Uri uri = CardProvider.CATEGORIES_URI;
			try {
				final JSONObject result = queryJson(
						"/v2_get_store_categories", null, null);
				if (result == null) {
					return null;
				}
				final JSONArray data = result.getJSONArray("categories");
				Cursor catCursor = null;
				JSONObject category = null;
				String category_id = null;
				ContentValues values = new ContentValues();
				ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
				catIds = new String[data.length()];

				// The loop runs backwards but fills catIds[i], so the returned ids keep the
				// server's order.
				for (int i = data.length() - 1; i >= 0; i--) {
					category = data.getJSONObject(i);
					category_id = category.getString("cat_id");
					catIds[i] = category.getString("cat_id");

					values.put("cat_id",
							category.getString("cat_id"));
					values.put("name",
							category.getString("name"));
					values.put("name_th",
							category.getString("name_th"));
					Cursor cardCursor = resolver
							.query(CardProvider.CARDS_URI, new String[] { "card_id" },
									"cat_id LIKE ?",
									new String[] { category
											.getString("cat_id") },
									null);
					if (cardCursor != null) {
						values.put("numcard",
								cardCursor.getCount());
						cardCursor.close();
					}
					catCursor = resolver
							.query(uri,
									new String[] { "cat_id" },
									"cat_id LIKE ?",
									new String[] { category_id }, null);
					// An existing cat_id becomes an update and a new one an insert, all in one
					// batch.
					if (catCursor != null && catCursor.getCount() > 0) {
						operations.add(ContentProviderOperation
								.newUpdate(uri)
								.withValues(values)
								.withSelection("cat_id LIKE ?",
										new String[] { category_id }).build());
						catCursor.close();
					} else {
						if (catCursor != null) {
							catCursor.close();
						}
						operations.add(ContentProviderOperation
								.newInsert(uri).withValues(values).build());
					}

				}
				resolver.applyBatch("com.synera.card.client.mockup", operations);
			} catch (JSONException e) {
				return null;
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (OperationApplicationException e) {
				e.printStackTrace();
			}
		}
		return catIds;
	}

	/**
	 * Clears isnewlogin with a synchronous commit; syncCards calls it right after saving the
	 * cards.
	 */
	public final void clearNewLoginFlag() {
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(context);
		Log.d("mymy recieve", "setisnew:" + false);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean("isnewlogin", false);
		editor.commit();
	}

	/**
	 * Fetches one coupon and writes it to COUPON_FEEDS_URI, returning the coupon's "list" text
	 * under "data". Failure text goes under "MSG" here. A null reply throws NullPointerException
	 * at getInt, which is caught and reported as status false with that exception's message.
	 */
	public final Bundle fetchCouponDetail(String card_id, String coupon_id) {
		JSONObject jsonObject;
		Bundle result = new Bundle();
		try {
			jsonObject = queryJson("/v3_get_coupon_detail", couponParams,
					new String[] { card_id, coupon_id });
			if (jsonObject.getInt("code") == 200) {
				result.putBoolean("status", true);
				JSONObject data = jsonObject.getJSONObject("data");
				String coupon_id_feed = data.getString("source_id");
				data.getInt("created");
				Uri uri = CardProvider.COUPON_FEEDS_URI;
				ContentValues iValues = parseCoupon(data, card_id);
				// Update the stored coupon, then insert it.
				resolver.update(uri, iValues, "feed_id like ?",
						new String[] { coupon_id_feed });
				resolver.insert(uri, iValues);

				result.putString("data", data.getString("list"));

			} else {
				result.putBoolean("status", false);
				result.putString("MSG", jsonObject.getString("msg"));
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
			result.putBoolean("status", false);
			result.putString("MSG", e.getMessage());
		} catch (JSONException e) {
			e.printStackTrace();
			result.putBoolean("status", false);
			result.putString("MSG", e.getMessage());

		}
		return result;
	}

	/**
	 * Asks the server to rebuild a cart from an earlier order. Code 200 with a status in data
	 * fills the full cart; 200 without one returns status true with null methods and customer;
	 * other codes return the server msg; a null reply or missing key gives "No Connection".
	 */
	public final CartUpdateResponse reorderCart(String cardId, String idStr) {
		final CartUpdateResponse response = new CartUpdateResponse();
		try {
			final JSONObject jsonObject = queryJson("/v2_shop_reorder",
					cardOrderParams, new String[] { cardId, idStr });
			response.code = jsonObject.getInt("code");
			if (response.code == 200) {
				final JSONObject cart = jsonObject.getJSONObject("data");
				if (cart.has("status")) {
					response.status_cart = cart.getString("status");
					response.status_name = cart
							.getString("status_name");
					response.status_remark = cart.getString("status_remark");
					response.total_price = (float) cart
							.getDouble("total_price");
					response.currency = cart.getString("currency");
					response.noted = cart.getString("noted");
					response.id = cart.getString("id");
					response.updated = cart.getLong("updated");
					response.card_id = cart.getString("card_id");
					response.status = true;
					// Payment methods are parsed before pickPaymentMethod, which needs the sorted
					// list when the server sends no method.
					response.paymentMethods = parsePaymentMethods(cart);
					response.payment_method = pickPaymentMethod(
							cart.getString("payment_method"),
							response.paymentMethods);
					response.shipmentMethods = parseShipmentMethods(cart);
					response.shipment_address = cart
							.getString("shipping_address");
					response.shipment_fee = cart.getDouble("shipping_fee");
					response.shipment_name = cart.getString("shipping_name");
					response.shipment_method = pickShipmentMethod(
							cart.getString("shipping_method"),
							response.shipmentMethods);
					response.customerDetail = parseCustomer(cart);
					response.orders = parseOrders(cart);
				} else {
					response.status = true;
					response.paymentMethods = null;
					response.customerDetail = null;
				}
			} else {
				response.status = false;
				response.msg = jsonObject.getString("msg");
			}
		} catch (JSONException e) {
			response.status = false;
			response.msg = "No Connection";
			e.printStackTrace();
		} catch (NullPointerException e) {
			response.status = false;
			response.msg = "No Connection";
			e.printStackTrace();
		}
		return response;
	}

	/** Fetches coupons of a card: valid at 1, invalid at 2, all at 0. */
	public final Bundle fetchCoupons(int valid, long offset, String id) {
		// Opening the writable database runs any pending creation or upgrade of the helper's
		// schema before the requests below; the helper is closed at once.
		CardDatabaseHelper cardDatabaseHelper = new CardDatabaseHelper(context);
		SQLiteDatabase sqLiteDatabase = cardDatabaseHelper
				.getWritableDatabase();
		sqLiteDatabase.getVersion();
		cardDatabaseHelper.close();

		// Whether the coupons are also written to the feed of all coupons.
		boolean delete = false;
		JSONObject jsonObject = null;
		JSONArray data;
		String query = "";
		Cursor delCur = null;
		Bundle result = new Bundle();
		Uri uri = CardProvider.COUPON_FEEDS_URI;
		// valid picks both the table and the filter: 1 uses the valid table and "V", 2 the invalid
		// table and "I", 0 the all-coupon table and an empty filter. Any other value sends no
		// request and ends with the network error message.
		switch (valid) {
		case 1:
			uri = CardProvider.COUPON_FEEDS_VALID_URI;
			delete = true;
			break;
		case 2:
			uri = CardProvider.COUPON_FEEDS_INVALID_URI;
			delete = true;
			break;
		case 0:
			delete = false;
			break;
		default:
			delete = false;
			break;
		}
		String[] params = cardFilterOffsetParams;

		try {
			// A positive offset fetches a later page; offset 0 or below first handles local
			// deletions and then fetches from "0".
			if (offset > 0) {
				switch (valid) {
				case 1:
					jsonObject = queryJson("/v3_get_coupons", params,
							new String[] { id, "V", String.valueOf(offset) });
					break;
				case 2:
					jsonObject = queryJson("/v3_get_coupons", params,
							new String[] { id, "I", String.valueOf(offset) });
					break;
				case 0:
					jsonObject = queryJson("/v3_get_coupons", params,
							new String[] { id, "", String.valueOf(offset) });
					break;
				default:
					jsonObject = null;
					break;
				}
			} else {
				// Coupons marked D locally are passed to clearLikeState, which sends a delete
				// action for each; any error is swallowed so the refresh still runs.
				try {
					delCur = resolver
							.query(uri,
									new String[] { "card_id", "feed_id" },
									"card_id like ? and status = 'D'",
									new String[] { id },
									"created desc");
					if (delCur != null) {
						Log.d("mymy getFeeds has delete",
								String.valueOf(delCur.getCount()));
						while (delCur.moveToNext()) {
							query = delCur.getString(delCur
									.getColumnIndex("card_id"));
							query = delCur.getString(delCur
									.getColumnIndex("feed_id"));
							clearLikeState(query);
						}
						delCur.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				switch (valid) {
				case 1:
					jsonObject = queryJson("/v3_get_coupons", params,
							new String[] { id, "V", "0" });
					break;
				case 2:
					jsonObject = queryJson("/v3_get_coupons", params,
							new String[] { id, "I", "0" });
					break;
				case 0:
					jsonObject = queryJson("/v3_get_coupons", params,
							new String[] { id, "", "0" });
					break;
				default:
					jsonObject = null;
					break;
				}
			}
		} catch (JSONException e) {
			result.putBoolean("status", false);
			result.putString("MSG", e.getMessage());
			return result;
		}
		if (jsonObject == null) {
			result.putBoolean("status", false);
			result.putString("MSG", context.getResources()
					.getString(R.string.MSG_NETWORK_ERROR));
			return result;
		}
		try {
			// msg is required; code defaults to 200 when absent.
			String status_msg = jsonObject.getString("msg");
			int code = 200;
			if (jsonObject.has("code")) {
				code = jsonObject.getInt("code");
			}
			if (code == 200) {
				long to = 0;
				int length = 0;
				ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
				if (jsonObject.has("data")) {
					data = jsonObject.getJSONArray("data");
					length = data.length();
					// to is the offset for the next page: offset 20 with 10 items gives 30.
					to = offset + length;
					ContentValues iValues = new ContentValues();

					// The first page clears the card's rows in the chosen table only when it
					// brings items; a reply without data on the first page also clears them, while
					// an empty data array keeps them.
					if (offset == 0 && length > 0) {
						resolver.delete(uri, "card_id like ?",
								new String[] { id });
					}

					for (int i = 0; i < length; i++) {
						jsonObject = data.getJSONObject(i);
						iValues.put("card_id", id);
						String coupon_id = jsonObject.getString("source_id");
						jsonObject.getInt("created");
						
						iValues = parseCoupon(jsonObject, id);
						//update
						operations.add(ContentProviderOperation.newUpdate(uri).withSelection(
										"feed_id like ?",
										new String[] { coupon_id }).withValues(iValues).build());
						//insert
						operations.add(ContentProviderOperation.newInsert(uri)
								.withValues(iValues).build());
						// For the valid and invalid lists the same rows are also written to the
						// all-coupon table.
						if (delete) {
							//update
							operations.add(ContentProviderOperation.newUpdate(CardProvider.COUPON_FEEDS_URI).withSelection(
									"feed_id like ?",
									new String[] { coupon_id }).withValues(iValues).build());
							//insert
							operations.add(ContentProviderOperation
									.newInsert(CardProvider.COUPON_FEEDS_URI)
									.withValues(iValues).build());
						}
					}
				} else {
					if (offset == 0) {
						resolver.delete(uri, "card_id like ?",
								new String[] { id });
					}
					to = offset;
				}
				resolver.applyBatch("com.synera.card.client.mockup", operations);
				if (delete) {
					resolver.applyBatch("com.synera.card.client.mockup", operations);
				}
				// Only the chosen table is notified.
				resolver.notifyChange(uri, null);
				result.putInt("length", length);
				result.putLong("to", to);
				result.putBoolean("status", true);
				result.putString("MSG", "OK");
				result.putInt("code", code);
				return result;
			} else {
				result.putBoolean("status", false);
				result.putString("MSG", status_msg);
				result.putInt("code", code);
				return result;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
			result.putBoolean("status", false);
			result.putString("MSG", e.getMessage());
			return result;
		}
		// Reached only after a failed batch; reports "No Connection" and adds the valid value.
		result.putInt("valid", valid);
		result.putBoolean("status", false);
		result.putString("MSG", "No Connection");
		return result;
	}

	/** Subscribes to the online card. */
	public final String subscribeOnlineCard(String cardId, String cardPass) {
		// The card detail is refreshed and pending card flags are pushed before subscribing; the
		// results of both calls are not checked.
		fetchCardDetail(cardId);
		syncCardFlags();
		try {
			final JSONObject object;
			// A password is sent as its MD5 hex; without one only card_id is sent.
			if (cardPass != null) {
				object = queryJson("/v2_subscribe_online_card", cardPassParams,
						new String[] { cardId, md5Hex(cardPass) });
			} else {
				object = queryJson("/v2_subscribe_online_card", cardPassParams,
						new String[] { cardId });
			}
			String msg = object.getString("msg");
			// Success marks the card subscribed locally; "Request payment" returns "sms" followed
			// by the server code, e.g. code 42 gives "sms42"; any other message is returned as is.
			// A null reply or any error returns null.
			if (msg.contentEquals("Success")) {
				markSubscribed(cardId);
			} else if (msg.contentEquals("Request payment")) {
				return "sms" + object.getString("code");
			}
			return object.getString("msg");
		} catch (JSONException e) {
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Looks up the credit linked to the given key. JSON errors are thrown to the caller, and a
	 * null reply throws NullPointerException. Codes 200 and 252 both copy the first data item's
	 * ids and names, but status is true only for 200; other codes carry just code and msg.
	 */
	public final Bundle getCreditsByPromptPay(String key) throws JSONException {
		final Bundle result = new Bundle();
		final JSONObject data = queryJson("/v2_get_credits_by_promptpay",
				promptPayParams, new String[] { key });
		int code = data.getInt("code");
		String msg = data.getString("msg");

		result.putInt("code", code);
		result.putString("msg", msg);

		if (code == 200 || code == 252) {
			JSONArray dataArray = data.getJSONArray("data");
				JSONObject obj = dataArray.getJSONObject(0);
				
				String cdid = obj.getString("cdid");
				String card_id = obj.getString("card_id");
				String credit_name = obj.getString("credit_name");
				String credit_unit = obj.getString("credit_unit");
				
				result.putString("cdid", cdid);
				result.putString("card_id", card_id);
				result.putString("credit_name", credit_name);
				result.putString("credit_unit", credit_unit);
			
			result.putBoolean("status", code== 200);
		} else {
			result.putBoolean("status", false);
		}

		return result;
	}

	/**
	 * Sets subscribed to "Y" like setFlagOn and logs how many online rows changed before notifying
	 * observers.
	 */
	public final void markSubscribed(String cardId) {
		ContentValues values = new ContentValues();
		values.put("subscribed", "Y");
		ContentResolver contentResolver = resolver;
		Uri uri = CardProvider.CARDS_ONLINE_URI;
		Log.d("mymy update subscriptiononlineCard", "num=" + contentResolver.update(uri, values, "_id LIKE ?",
				new String[] { cardId }));
		resolver.notifyChange(uri, null);
	}

	/** Gets credit product list of the card, filtered by category and keyword when given. */
	public final Response<ArrayList<Order>> fetchCreditProducts(String cardId,
			String idStr, boolean subscribe, long offset, String keyword,
			String category) {
		final Response<ArrayList<Order>> response = new Response<ArrayList<Order>>();
		JSONObject jsonObject = null;
		try {
			// Four request shapes share one endpoint: with a category the keys are card_id,
			// offset, category, keyword; without one card_id, offset, keyword, and a missing
			// keyword sends only the leading values.
			if (category != null && !category.isEmpty()) {
				if (keyword != null && !keyword.isEmpty()) {
					jsonObject = queryJson("/v2_get_credit_products",
							cardOffsetCategoryKeywordParams, new String[] {
									cardId, String.valueOf(offset), category,
									keyword });
				} else {
					jsonObject = queryJson("/v2_get_credit_products",
							cardOffsetCategoryKeywordParams, new String[] {
									cardId, String.valueOf(offset), category });
				}
			} else {
				if (keyword != null && !keyword.isEmpty()) {
					jsonObject = queryJson("/v2_get_credit_products",
							searchParams, new String[] { cardId,
									String.valueOf(offset), keyword });
				} else {
					jsonObject = queryJson("/v2_get_credit_products",
							searchParams, new String[] { cardId,
									String.valueOf(offset) });
				}
			}
			// Any exception, including the NullPointerException of a null reply, ends in the
			// network error message below.
			return parseResponse(cardId, idStr, subscribe, jsonObject);
		} catch (Exception e) {
			response.status = false;
			response.msg = context
					.getString(R.string.MSG_NETWORK_ERROR);
			e.printStackTrace();
		}
		return response;
	}

	/** Sends the SMS that pays for the card and starts waiting for the reply. */
	public final void sendCardSms(
			SubscribeTask.SubscribeListener subscribeListener, String cardId, String idStr, String code, String price) {

		// The sent and delivered broadcasts use different actions, so their PendingIntents stay
		// distinct although both use request code 0.
		String smsSendActionName = context.getString(R.string.action_sms_send);
		Intent sendIntent = new Intent(smsSendActionName);
		sendIntent.putExtra("cardprice", price);
		sendIntent.putExtra("confirmcode", code);
		PendingIntent messageSent = PendingIntent.getBroadcast(context, 0,
				sendIntent, PendingIntent.FLAG_IMMUTABLE);

		String smsDeliverActionName = context
				.getString(R.string.action_sms_deliver);
		Intent deliverIntent = new Intent(smsDeliverActionName);
		deliverIntent.putExtra("cardprice", price);
		deliverIntent.putExtra("code", code);
		PendingIntent messageDelivered = PendingIntent.getBroadcast(context, 0,
				deliverIntent, PendingIntent.FLAG_IMMUTABLE);

		// The price text is rounded to the nearest whole number to find the code in codeNames;
		// text that does not parse as a float throws NumberFormatException to the caller.
		String cardNum = codeNames.get(Math.round(Float
				.parseFloat(price)));
		String destinationAddress = "4210" + cardNum;
		SmsManager smsManager = SmsManager.getDefault();
		smsManager.sendTextMessage(destinationAddress, null,
				"7011" + code, messageSent,
				messageDelivered);
		// The card is marked "W" locally before the listener is told to wait for the reply.
		setCardStatus(cardId);
		subscribeListener.watingSMS(cardId, idStr, code);
	}

	/** Gets credit product list of the card for trying. */
	public final Response<ArrayList<Order>> fetchCreditProductsSimple(
			String cardId) {
		// fortry "true" asks for the trial product list, and products without can_buy default to
		// buyable.
		try {
			final JSONObject obj = queryJson("/v2_get_credit_products",
					cardFortryParams,
					new String[] { cardId, "true" });
			return parseResponse(cardId, "", true, obj);
		} catch (Exception e) {
			e.printStackTrace();
		}
		final Response<ArrayList<Order>> response = new Response<ArrayList<Order>>();
		response.status = false;
		response.msg = "No Connection";
		return response;
	}

	/**
	 * Unbinds a plastic card; on success msg carries the cardid argument rather than a server
	 * text.
	 */
	public final Bundle unbindPlasticCard(String plasticCardId, String cardid) {
		Context mContext = context;
		Bundle result = new Bundle();
		JSONObject jsonObject = null;
		try {

			jsonObject = queryJson("/v2_unbind_plastic_card", barcodeKeys,
					new String[] { plasticCardId, cardid });
			if (jsonObject == null) {
				result.putBoolean("status", false);
				result.putString("msg",
						mContext.getResources().getString(
								R.string.MSG_NETWORK_ERROR));
			} else {
				int code = jsonObject.getInt("code");
				if (code == 200) {
					result.putBoolean("status", true);
					result.putString("msg", cardid);
				} else {
					result.putBoolean("status", false);
					result.putString("msg", jsonObject.getString("msg"));
				}
			}
		} catch (JSONException e) {
			result.putBoolean("status", false);
			result.putString(
					"msg",
					mContext.getResources().getString(R.string.MSG_NETWORK_ERROR));
		}

		return result;
	}

	/** List all credits. */
	public final CreditResponse fetchCredits(String idStr) {
		Context mContext = context;
		CreditResponse response = new CreditResponse();
		JSONObject jsonObject = null;
		try {
			jsonObject = queryJson("/v2_get_credits", cardDetailParams,
					new String[] { idStr });
			if (jsonObject != null) {
				response.code = jsonObject.getInt("code");
				if (response.code == 200) {
					ArrayList<Credit> credits = new ArrayList<Credit>();
					JSONArray data = null;
					if (jsonObject.has("data")) {
						data = jsonObject.getJSONArray("data");
						int length = data.length();
						for (int i = 0; i < length; i++) {
							JSONObject creditJson = data.getJSONObject(i);
							Credit credit = new Credit();
							credit.cdid = creditJson.getString("cdid");
							credit.credit_name = creditJson
									.getString("credit_name");
							credit.credit_unit = creditJson
									.getString("credit_unit");
							credit.amount = creditJson.getDouble("amount");
							// can_buy is a Y/N string turned into a boolean.
							credit.canBuy = creditJson.getString("can_buy")
									.contentEquals("Y");
							credits.add(credit);
						}
					}
					response.data = credits;
					response.status = true;
				} else {
					response.status = false;
					response.msg = jsonObject.getString("msg");
				}
			} else {
				response.status = false;
				response.msg = mContext.getResources().getString(
						R.string.MSG_NETWORK_ERROR);
			}
				
		} catch (JSONException e) {
			e.printStackTrace();
			response.status = false;
			response.msg = mContext.getResources().getString(
					R.string.MSG_NETWORK_ERROR);
		}

		return response;
	}

    private static final String[] serialCardKeys = {"serial", "card_id"};

    /**
     * Sends an unlike and, on success, clears liked and the pending mliked marker so the full feed
     * refresh does not send it again.
     */
    public final Bundle unlikeFeed(String feedId) {
        Bundle bundle = this.updateFeed(feedId, "unlike");
        if (bundle.getBoolean("status")) {
            ContentValues values = new ContentValues();
            values.put("liked", 0);
            values.put("mliked", 0);
            this.context.getContentResolver().update(CardProvider.FEEDS_URI, values, "feed_id like ? ", new String[]{feedId});
        }

        return bundle;
    }

    /**
     * Lists the price options of one credit. Code 200 with an empty data array gives status true
     * and an empty list.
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
                            // This reply spells the key "canbuy", unlike the "can_buy" read
                            // elsewhere.
                            price.canbuy = item.getString("canbuy").contentEquals("Y");
                            // With a gateway list, each flag is true only if its exact name
                            // appears; other names are ignored.
                            if (item.has("gateway")) {
                                JSONArray gateways = item.getJSONArray("gateway");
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
     * Pushes locally pending card changes to /v2_update_card: flag U, P or D becomes unpin, pin or
     * delete, and mnoti and mhide values 1 and 2 become the matching actions. Replies are ignored,
     * and this method leaves flag, mnoti and mhide unchanged.
     */
    public final void syncCardFlags() {
        Log.d("mymy updateCard", "yoyo updatecard");
        // The resolver is fetched again from the context before use.
        this.resolver = this.context.getContentResolver();
        Cursor cursor = this.resolver.query(CardProvider.CARDS_URI, new String[]{"card_id", "flag", "mnoti", "mhide"}, "flag is not null and flag != \'\' ", (String[]) null, (String) null);
        String cardId;
        int state;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String flag = cursor.getString(cursor.getColumnIndex("flag"));
                cardId = cursor.getString(cursor.getColumnIndex("card_id"));
                Log.d("mymy update card before", cardId + ";" + flag);
                String action = null;
                // Flags other than U, P and D send nothing.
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
            cursor.close();
        }

        // mnoti: 1 = notifications turned off locally, 2 = turned on
        cursor = this.resolver.query(CardProvider.CARDS_URI, new String[]{"card_id", "mnoti"}, "mnoti != 0", (String[]) null, (String) null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                cardId = cursor.getString(cursor.getColumnIndex("card_id"));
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
            cursor.close();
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
            cursor.close();
        }

    }

    /**
     * Loads the credit balance and history. now and expiring come from data, and each history
     * entry needs transaction_id, amount, name and at.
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
     * Sets a product amount in the card's cart and returns the updated cart. Any exception,
     * including a null reply, gives status false with "No Connection".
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
                response.total_price = (float) data.getDouble("total_price");
                response.noted = data.getString("noted");
                response.id = data.getString("id");
                response.card_id = data.getString("card_id");
                response.updated = data.getLong("updated");
                response.status = true;
                response.paymentMethods = parsePaymentMethods(data);
                response.shipmentMethods = parseShipmentMethods(data);
                response.shipment_address = data.getString("shipping_address");
                response.shipment_fee = data.getDouble("shipping_fee");
                response.shipment_name = data.getString("shipping_name");
                // pickPaymentMethod and pickShipmentMethod run after their lists are parsed, since
                // they fall back to the sorted lists.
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
     * Loads feed items of one card into the table for feedType. to and from both 0 mean a full
     * refresh; otherwise both are sent and a page is returned. The Bundle carries length, code and
     * to, the oldest created time in this reply, for the next page; success is judged by msg "OK".
     */
    public final Bundle getFeeds(int feedType, long to, long from, String cardId) {
        Bundle bundle = new Bundle();
        Uri uri = uriForTask(feedType);
        Uri cardsUri = CardProvider.CARDS_URI;
        Log.d("mymy getFeeds", feedType + ";" + cardId);
        String[] params = shareParams;
        JSONObject result;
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
                // Items marked D locally go to clearLikeState, which sends a delete action for
                // each.
                Cursor cursor = this.resolver.query(uri, new String[]{"card_id", "feed_id"}, "card_id like ? and status = \'D\'", new String[]{cardId}, "created desc");
                if (cursor != null) {
                    Log.d("mymy getFeeds has delete", String.valueOf(cursor.getCount()));

                    while (cursor.moveToNext()) {
                        cursor.getString(cursor.getColumnIndex("card_id"));
                        this.clearLikeState(cursor.getString(cursor.getColumnIndex("feed_id")));
                    }
                    cursor.close();
                }

                // mliked 2 is pushed as like and any other positive value as unlike; both clear
                // mliked on success. Exceptions here are swallowed so the refresh still runs.
                cursor = this.resolver.query(uri, new String[]{"card_id", "feed_id", "mliked"}, "card_id like ? and mliked > 0", new String[]{cardId}, "created desc");
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        if (cursor.getInt(cursor.getColumnIndex("mliked")) == 2) {
                            this.likeFeed(cursor.getString(cursor.getColumnIndex("feed_id")));
                        } else {
                            this.unlikeFeed(cursor.getString(cursor.getColumnIndex("feed_id")));
                        }
                    }
                    cursor.close();
                }
            } catch (Exception ex) {
            }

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
                String message = result.getString("msg");
                // code defaults to 200 when absent; it is returned but does not decide success.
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
                    // unread_feeds becomes the sum of the feed and helpdesk counts; a missing or
                    // non-integer count stores 0.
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

                        // For feed type 0, unless to and from are both 1, the feed count and the
                        // total are zeroed. Example: a full refresh with feed 3 and helpdesk 2
                        // stores unread_app_feeds 0, unread_app_helpdesk 2 and unread_feeds 0.
                        if (feedType == 0 && (to != 1L || from != 1L)) {
                            unreadValues.put("unread_app_feeds", 0);
                            unreadTotal = 0;
                        }

                        unreadValues.put("unread_feeds", unreadTotal);

                        try {
                            this.resolver.update(cardsUri, unreadValues, "card_id like ?", new String[]{cardId});
                        } catch (Exception ex) {
                        }
                    }

                    ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                    ContentValues values = new ContentValues();
                    JSONObject feed;
                    JSONArray feeds = result.getJSONArray("feeds");
                    int length = feeds.length();
                    // Only to decides the wipe: to 0 with items deletes the card's rows in this
                    // table before the batch.
                    if (to == 0L && length > 0) {
                        this.resolver.delete(uri, "card_id like ?", new String[]{cardId});
                    }

                    Long oldestCreated = null;

                    for (int index = 0; index < length; ++index) {
                        feed = feeds.getJSONObject(index);
                        // The ContentValues is cleared per item so keys set for one item type do
                        // not carry over to the next.
                        values.clear();
                        values.put("card_id", cardId);
                        String feedId = feed.getString("feed_id");
                        values.put("feed_id", feed.getString("feed_id"));
                        values.put("detail", feed.getString("detail"));
                        long created = feed.getInt("created");
                        if (feedType == 0) {
                            // General feed items get pin from System.nanoTime, so later items in
                            // the reply get larger values.
                            values.put("pin", System.nanoTime());
                        }

                        // Example: created 500, 300 and 400 give to 300.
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
                        // Like and comment fields are read only for posts in the general feed.
                        if (feedType == 0 && type.contentEquals("post")) {
                            values.put("liked", feed.getInt("liked") > 0 ? 1 : 0);
                            values.put("commented", feed.getInt("commented") > 0 ? 1 : 0);
                            values.put("like_count", feed.getInt("like_count"));
                            values.put("comment_count", feed.getInt("comment_count"));
                        }

                        // Coupon feed items must carry usable_day as an array; JSON null here
                        // throws and fails the reply.
                        if (feedType == 2) {
                            values.put("begin_date", feed.getLong("begin_date"));
                            values.put("used", feed.getLong("used"));
                            values.put("limit_no", feed.getLong("limit_no"));
                            values.put("limited", feed.getString("limited").contentEquals("Y"));
                            values.put("useflag", weekdayMask(feed.getJSONArray("usable_day")));
                        }

                        // Update an existing row and also try an insert for new ones
                        operations.add(ContentProviderOperation.newUpdate(uri).withSelection("feed_id like ?", new String[]{feedId}).withValues(values).build());
                        operations.add(ContentProviderOperation.newInsert(uri).withValues(values).build());
                    }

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
                // The unread counts above were already written, and the badge is refreshed even
                // though the feed batch failed.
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

    private final String[] cardIdParams2 = { "card_id" };

    /**
     * Unsubscribes from an online card. On "Success" it sets subscribed N, lowers numcard of the
     * category whose name equals the card's category, broadcasts the category update and deletes
     * the card row. Returns the server msg, or null on any exception, including a null reply.
     */
    public final String deleteOnlineCard(final String cardId) {
        Log.d("mymy updateOnlineCard", cardId + ";delete");
        try {
            final JSONObject json = queryJson("/v2_update_card", actionKeys, new String[]{cardId, "delete"});
            if (json.getString("msg").contentEquals("Success")) {
                final ContentValues values = new ContentValues();
                values.put("subscribed", "N");
                final int updateOnline = resolver.update(CardProvider.CARDS_ONLINE_URI, values, "_id LIKE ?", new String[]{cardId});
                Log.d("mymy update onlineCard", "num=" + updateOnline);
                resolver.notifyChange(CardProvider.CARDS_ONLINE_URI, null);
                final Cursor cardCursor = resolver.query(CardProvider.CARDS_URI, new String[]{"category"}, "card_id LIKE ? ", new String[]{cardId},null);
                if (cardCursor.moveToNext()) {
                    final String category = cardCursor.getString(cardCursor.getColumnIndex("category"));
                    final Cursor categoryCursor = resolver.query(CardProvider.CATEGORIES_URI, new String[]{"numcard"}, "name LIKE ?", new String[]{category}, null);
                    int count = 0;
                    // If several categories share the name, the last row's count is used.
                    while(categoryCursor.moveToNext())
                        count = categoryCursor.getInt(categoryCursor.getColumnIndex("numcard"));
                    categoryCursor.close();
                    // numcard is lowered by one and floored at 0: 3 becomes 2, 0 stays 0.
                    final int numCard = count-1 < 0 ? 0 : count-1;

                    final ContentValues cartValues = new ContentValues();
                    cartValues.put("numcard",  numCard);
                    resolver.update(CardProvider.CATEGORIES_URI, cartValues, "name LIKE ?", new String[]{category});
                    resolver.notifyChange(CardProvider.CATEGORIES_URI, null);

                    ContextUtils.sendAction(context, ContextUtils.getStringRes(context, R.string.action_update_category));
                }
                cardCursor.close();
                resolver.delete(CardProvider.CARDS_URI, "card_id LIKE ?",new String[]{cardId});
                resolver.notifyChange(CardProvider.CARDS_URI, null);
            }

            return json.getString("msg");
        }catch (final Exception ex){
            return null;
        }
    }

    /**
     * Marks the online card as "W" while a subscription is pending.
     */
    public final void setCardStatus(final String cardId) {
        updateSubscribed(cardId, "W");
    }

    /**
     * Fetches a page of online cards with category "0" and upserts them into CARDS_ONLINE_URI,
     * then recounts numonline per category and copies category names into the online rows. Returns
     * the number of cards received, or 0 when the fetch fails; the recount runs either way.
     */
    public final int syncOnlineCards(final int offset) {
        int cardsLength = 0;
        try {
            final JSONArray cardsJSONArray = queryJson("/v2_get_online_cards", cardListParams, new String[]{"0", String.valueOf(offset)}).getJSONArray("cards");
            cardsLength = cardsJSONArray.length();
            // One ContentValues is reused, but every key is set again for each card.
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
                // publish is forced to Y and has_helpdesk and has_shop to 0 on every upsert.
                cardContentValues.put("publish", "Y");
                cardContentValues.put("has_helpdesk", 0);
                cardContentValues.put("has_shop", 0);
                // ordering continues across pages: with offset 20 the third card of the page gets
                // 22.
                cardContentValues.put("ordering", i+offset);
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
        return cardsLength;
    }

    /**
     * Sends code s to /v2_use_code, with p as feed_id when present. Success is judged by result
     * "Success": bundle code is 200 whenever the server code text is non-empty, and that text is
     * returned as transaction_id. Example: code "T9" gives code 200 and transaction_id "T9"; no
     * code gives 200 and a null transaction_id. Failure gives 404.
     */
    public final Bundle useCode(final String s, final String p) {
        final Bundle result = new Bundle();
        try {
            JSONObject json;
            if (p == null)
                json = queryJson("/v2_use_code", codeFeedParams, new String[]{s});
            else
                json = queryJson("/v2_use_code", codeFeedParams, new String[]{s, p});
            final String msg = json.getString("msg");
            final String resultStr = json.getString("result");
            final String codeNormal = "200";
            final String code = json.has("code") ? json.getString("code") : codeNormal;
            if (resultStr.contentEquals("Success")) {
                result.putString("msg", msg);
                result.putBoolean("status", true);
                if(code != null && !code.isEmpty()) {
                    result.putInt("code", 200);
                }
                else
                    result.putInt("code", 0);
                result.putString("transaction_id", json.optString("code", null));
            } else {
                result.putString("msg", msg);
                result.putBoolean("status", false);
                result.putInt("code", 404);
            }
        } catch (final Exception err) {
            err.printStackTrace();
            result.putString("msg", context.getString(R.string.MSG_NETWORK_ERROR));
            result.putBoolean("status", false);
        }
        return result;
    }

    /**
     * Uses a point product. With no thaiId only pp_id and card_id are sent. Code 200 copies
     * card_id, new, now, transaction_id as id, and remark from data; code 312 fails with addin
     * true; other codes fail with the server msg.
     */
    public final Bundle usePointProduct(final String ppId, final String cardId, final String thaiId, final String creditCardId) {
        final Bundle result = new Bundle();
        try {
            JSONObject json = null;
            if (thaiId != null && !thaiId.isEmpty())
                json = queryJson("/v2_use_point_product", linkParams, new String[]{ppId, cardId, thaiId, creditCardId});
            else
                json = queryJson("/v2_use_point_product", linkParams, new String[]{ppId, cardId});

            result.putBoolean("addin", false);
            if (json == null) {

                result.putBoolean("status", false);
                result.putString("msg", context.getResources().getString(R.string.MSG_NETWORK_ERROR));

                return result;
            }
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

    /**
     * Replaces the news table: on msg "OK" with items, all rows are deleted and the items inserted
     * in one batch from last to first; an empty list leaves the old rows in place but still
     * reports status true.
     */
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

                    for (int j = cnt-1; j >= 0; j--) {
                        final JSONObject jsonObject = jsonNews.getJSONObject(j);
                        values.put("card_id", jsonObject.getString("card_id"));
                        values.put("card_name", jsonObject.getString("card_name"));
                        // created arrives as text and must parse as an int, or
                        // NumberFormatException goes to the caller.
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
                        // The delete runs outside the batch; both go to the same provider.
                        resolver.delete(CardProvider.NEWS_URI, null, null);
                        Log.d("mymy getnews insert", operationList.size() + ";");
                        resolver.applyBatch("com.synera.card.client.mockup", operationList);
                    } catch (RemoteException remoteExc) {
                        remoteExc.printStackTrace();
                    } catch (OperationApplicationException operAppExc) {
                        operAppExc.printStackTrace();
                    }
                }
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

    /**
     * GETs an arbitrary URL and parses the body as JSON; a non-2xx status, an I/O failure or a
     * non-JSON body returns null. The User-Agent ends with an empty token field.
     */
    public final JSONObject fetchJson(final String url) {
        final OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(1L, TimeUnit.MINUTES);
        builder.writeTimeout(1L, TimeUnit.MINUTES);
        builder.readTimeout(15L, TimeUnit.MINUTES);
        try {
            final OkHttpClient client = builder.build();
            final Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            requestBuilder.header("User-Agent", "Android;" + appName + ";" + ContextUtils.getVersionName(context) + ";");
            final okhttp3.Response response = client.newCall(requestBuilder.build()).execute();

            if (response.isSuccessful())
                return new JSONObject(response.body().string());
        } catch (IOException e) {
            e.printStackTrace();
        }catch (JSONException excep) {
            excep.printStackTrace();
        }
        return null;
    }

    /**
     * Fetches helpdesk messages for a card; a negative timestamp asks without one. The result
     * array goes to HelpdeskApi.syncMessages with a third argument true when timestamp is 0 or
     * less, and its return value is passed back; -1 means the request did not succeed.
     */
    public final long getHelpdeskMessage(final long timestamp, final String cardId) {
        final HelpdeskApi helpdeskApi = new HelpdeskApi(context, ApiConfig.HELPDESK);
        HelpdeskApi.HelpdeskResponse response;
        long updatedTimeStamp = -1;
        Log.d("mymy get MSG", String.valueOf(timestamp));
        if (timestamp < 0)
            response = helpdeskApi.request("api/helpdesk/getmsg", HelpdeskApi.cardKeys, new String[] { cardId });
        else
            response = helpdeskApi.request("api/helpdesk/getmsg", HelpdeskApi.cardKeys, new String[] { cardId, String.valueOf(timestamp) });

        final JSONObject json = response.json;
        if (response.success) {
            try {
                updatedTimeStamp = helpdeskApi.syncMessages(json.getJSONArray("result"), cardId, timestamp <= 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return updatedTimeStamp;
    }

    // endpoint -> parameter names
    private static final String[] serialCardParams = {"serial", "card_id"};

    private final String[] shopOrdersParams = {"card_id"};

    /**
     * Upserts the online card detail into CARDS_ONLINE_URI keyed by _id: an update first, then an
     * insert when no row matched. The Bundle reports status, self and subscribed; a null reply or
     * a missing required key gives status false.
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
            // A missing subscribed is stored as N.
            if (obj.has("subscribed"))
                cv.put("subscribed", obj.getString("subscribed"));
            else
                cv.put("subscribed", "N");
            cv.put("updated", obj.getString("updated"));
            cv.put("ooi_id", obj.getString("ooi_id"));
            cv.put("tags", obj.getString("tags"));
            cv.put("img_updated", obj.getString("img_updated"));
            cv.put("publish",obj.getString("publish"));

            // self_subscribe is required and stored as 1 or 0.
            if (obj.getString("self_subscribe").contentEquals("Y")) {
                cv.put("self_subscribe", 1);
            } else {
                cv.put("self_subscribe", 0);
            }
            if (obj.has("full")) {
                boolean isFull = obj.getString("full").equalsIgnoreCase("Y");
                cv.put("ffull", isFull);
            }
            if(obj.has("level_id")) {
                String level_id = obj.getString("level_id");
                // Optional text fields map JSON null, read as "null", to an empty string; level
                // and branch also map "false", and plastic_card_no maps only "false".
                if (level_id == null || level_id.contentEquals("null")) level_id = "";
                Log.d("mymy level_id", level_id);
                cv.put("level_id", level_id);
            }
            if(obj.has("level")) {
                String level = obj.getString("level");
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
                cv.put("plastic_code", pcode);
            }

            cv.put("_id", cardId);

            bundle.putBoolean("self", obj.getString("self_subscribe").contentEquals("Y"));

            if (obj.has("verify_code"))
                cv.put("verify_code", obj.getString("verify_code"));
            // Update first, insert only when no row matched, so existing columns not in cv keep
            // their values.
            int updated = resolver.update(CardProvider.CARDS_ONLINE_URI, cv, " _id like ? ", new String[]{cardId});
            if (updated < 1) {
                resolver.insert(CardProvider.CARDS_ONLINE_URI, cv);
            }
            if (obj.has("subscribed"))
                bundle.putBoolean("subscribed", obj.getString("subscribed").contentEquals("Y"));
            else
                bundle.putBoolean("subscribed", false);
            bundle.putBoolean("status", true);

            resolver.notifyChange(CardProvider.CARDS_ONLINE_URI, null);
        } catch (JSONException e) {
            Log.d("mymy error getonline detail",e.getLocalizedMessage());
            e.printStackTrace();
            bundle.putBoolean("status", false);
        }
        return bundle;
    }

    /**
     * Loads one shop order with its methods, customer, lines and tracking fields. A non-200 code
     * returns early with the server msg, and data without status returns status true with no
     * methods or customer.
     */
    public final CartUpdateResponse getOrderDetail(String cardId, String orderId, String qr) {
        CartUpdateResponse trResp = new CartUpdateResponse();

        try {
            final JSONObject obj = queryJson("/v2_shop_getorderdetail", orderDetailParams, new String[]{cardId, orderId, qr});
            trResp.code = obj.getInt("code");
            if (trResp.code != 200) {
                trResp.status = false;
                trResp.msg = obj.getString("msg");
                return trResp;
            }

            final JSONObject respData = obj.getJSONObject("data");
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
            // The shipment method is picked only after the shipment list is parsed.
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
            orderListResp.status = obj.getInt("code") == 200;
            orderListResp.msg = obj.getString("msg");
            if (obj.has("data")) {
                JSONArray orderArray = obj.getJSONArray("data");
                int orderLenth = orderArray.length();
                ArrayList<CartOrder> cartOrders = new ArrayList<CartOrder>();
                for (int i = 0; i < orderLenth; i++) {
                    JSONObject order = orderArray.getJSONObject(i);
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
     * Returns the raw point reply, or null when there is none; filter carries awsToken only when
     * it is non-empty. JSON errors go to the caller.
     */
    public final JSONObject getPoints(String cardId, String awsToken) throws JSONException
    {
        String[] par = cardFilterParams;
        if (awsToken != null && !awsToken.isEmpty()) {
            return queryJson("/v2_get_point",par, new String[]{cardId, awsToken});
        }
        return queryJson("/v2_get_point",par, new String[]{cardId});
    }

    /**
     * Lists product categories. Code 200 without data leaves data unset; any exception, including
     * a null reply, gives "No Connection".
     */
    public final Response<List<ShopCategory>> getProductCategories(String cardId) {
        Response<List<ShopCategory>> shopCatsResponse = new Response<List<ShopCategory>>();
        try {
            JSONObject obj = queryJson("/v2_shop_productcategory",cardIdInstanceParams,new String[]{cardId});
            if (obj.getInt("code") == 200) {
                shopCatsResponse.status = true;
                shopCatsResponse.msg = obj.getString("msg");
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
            shopCatsResponse.status = false;
            shopCatsResponse.msg = "No Connection";
        }
        return shopCatsResponse;
    }

    // Get products for you
    public final Response getProductsForYou(int offset, String cardId) {
        try {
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
        Cursor mCursor = resolver.query(CardProvider.CARDS_ONLINE_URI, new String[]{"name"}, "_id like ?", new String[]{card_id},null);
        if (mCursor != null && mCursor.getCount() > 0) {
            mCursor.moveToFirst();
            card_name = mCursor.getString(0);
        }
        try {
            JSONObject obj = queryJson("/v2_get_rewards",cardOnlyParams,new String[]{card_id});

            if (obj == null)
                return null;
            if (obj.getInt("code") == 200) {
                ArrayList<Rewards> rewards = new ArrayList<Rewards>();
                if (obj.has("data")) {
                    JSONArray arr = obj.getJSONArray("data");
                    int len = arr.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject rewardJson = arr.getJSONObject(i);
                        Rewards reward = new Rewards();
                        reward.card_id = rewardJson.getString("card_id");
                        reward.display_amount = rewardJson.getString("display_amount");
                        reward.start_date = rewardJson.getLong("start_date");
                        reward.expire_date = rewardJson.getLong("expire_date");
                        reward.image_path = rewardJson.getString("image_path");
                        reward.name = rewardJson.getString("name");
                        reward.priority = rewardJson.getInt("priority");
                        // point_amount from the reply is stored as use_point.
                        reward.use_point = rewardJson.getInt("point_amount");
                        reward.remark = rewardJson.getString("remark");
                        reward.reward_id = rewardJson.getString("reward_id");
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
     * Lists online cards for the store screens. The value array and the key array are picked by
     * the same conditions, so each value lands on the right key. Returns null on a null reply or
     * any exception, and an empty list when the reply holds neither data nor cards.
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
            // Value shapes: featured sends category, offset and mode "featured". Without a usable
            // location lat and lon are left out: keyword plus the online-only filter adds "notown"
            // after the keyword, otherwise only category, offset and any keyword go out. With a
            // location, keyword plus filter sends keyword and "notown", a keyword alone sends it
            // with lat and lon, the filter alone sends "notown", a negative offset "nearby",
            // anything else "all".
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

            // The key arrays follow the same branch order; the last two branches share
            // categoryModeListParams because their values differ only in mode.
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
                JSONObject cardJson = arr.getJSONObject(i);
                OnlineCard oc = new OnlineCard();
                oc.selfSubscribe = cardJson.getString("self_subscribe").contentEquals("Y");
                Log.d("mymy online > 0:",";"+i);
                oc.id = cardJson.getString("card_id");
                // order continues from offset, so a negative offset gives negative orders.
                oc.order = i + offset;
                oc.name = cardJson.getString("name");
                oc.description = cardJson.getString("description");
                // price must be an integer string; any other text throws NumberFormatException,
                // caught below, and the call returns null.
                oc.price = Integer.valueOf(cardJson.getString("price"));
                oc.iconurl = cardJson.getString("image");
                String subscribed = cardJson.getString("subscribed");

                // subscribeStatus: 2 subscribed, 1 pending, 0 not subscribed
                if (subscribed.toUpperCase().contentEquals("Y")) {
                    oc.expireStatus = cardJson.getInt("expired");
                    oc.subscribeStatus = 2;
                    oc.isSubscribed = true;
                } else if (subscribed.toUpperCase().contentEquals("W")){
                    oc.expireStatus = 0L;
                    oc.subscribeStatus = 1;
                    oc.isSubscribed = false;
                } else {
                    oc.expireStatus = cardJson.getInt("expired");
                    oc.subscribeStatus = 0;
                    oc.isSubscribed = false;
                }

                // onlineStatus: 1 new, 2 hot, 3 unverified, 0 normal
                String sts = cardJson.getString("status");
                if (sts.contentEquals("NEW"))
                    oc.onlineStatus = 1;
                else if (sts.contentEquals("HOT") )
                    oc.onlineStatus = 2;
                else if (sts.contentEquals("UNVERIFIED") )
                    oc.onlineStatus = 3;
                else
                    oc.onlineStatus = 0;
                // full is required for every card.
                String full = cardJson.getString("full");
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

    /**
     * Resolved on every call through findToken, so a token change takes effect on the next
     * request.
     */
    public final String getSessionToken() {
        return findToken(context);
    }

    /**
     * Returns the device id cached in preferences.
     */
    public final String getSessionId()
    {
        return getDeviceUuid(context);
    }

    /**
     * Posts a comment on a feed, with an optional local image path sent as a multipart upload. On
     * "Success" the feed is marked commented. A null reply or any other result leaves status
     * unset, which reads as false.
     */
    public final Bundle commentFeed(String feed_id, String msg, String attachmentPath) {
        Bundle bundle = new Bundle();
        try {
            JSONObject obj = null;

            if (attachmentPath != null) {
                Log.d("mymy image", attachmentPath);
                obj = queryJson("/v2_update_feed",feedActionParams,new String[]{feed_id, "comment", msg, attachmentPath});
            } else {
                Log.d("mymy image", "null");
                obj = queryJson("/v2_update_feed",feedActionParams,new String[]{feed_id, "comment", msg});
            }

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

    /**
     * Logs in through a third party; arguments are bound by position through loginParams. On "OK"
     * it returns token, uid and user, resets lastchanged to 0 and sets newsync so the next
     * syncCards fetches everything; unlike login it does not store the token itself. Failures put
     * the network error text under "token".
     */
    public final Bundle loginWithFacebook(String username,String userId,String token) {
        JSONObject obj = null;
        Bundle returnBundle = new Bundle();
        try {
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
                    saveLastChanged(0);
                    ContextUtils.setNewSync(context, true);
                } else {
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

    /**
     * Sends only the session fields and returns the uid when the reply has one; a reply without
     * uid fails with the server msg.
     */
    public final Bundle getUid() {
        JSONObject obj = null;
        Bundle returnBundle = new Bundle();
        Context context = this.context;
        try {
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

    private static final String[] cardFilterParamsFeed = {
        "card_id", "filter", "offset"
    };

    private static final String[] commentActionParams = { "cid", "action" };

    private static final String[] cardCdidPidParams = { "card_id", "cdid", "cdpid" };

    public static final SparseArray<String> stringTable = new SparseArray<>();

    private final String[] offsetParams = { "card_id", "offset" };

    private final String[] categorySearchParams = { "card_id", "offset", "category", "keyword" };

    private final String[] tryParams = { "card_id", "fortry" };

    private final String[] cartItemParams = { "card_id", "product_id", "amount", "time" };

    /**
     * Sends a like and, on success, sets liked and clears the pending mliked marker.
     */
    public final Bundle likeFeed(String feedId) {
        Bundle bundle = updateFeed(feedId, "like");
        if (bundle.getBoolean("status")) {
            ContentResolver contentResolver = context.getContentResolver();
            Uri feedUri = CardProvider.FEEDS_URI;
            ContentValues values = new ContentValues();
            values.put("liked", 1);
            values.put("mliked", 0);
            contentResolver.update(feedUri, values, "feed_id like ? ", new String[]{feedId});
        }
        return bundle;
    }

    /**
     * Loads comments of a post. A positive latestTime asks only for newer comments; otherwise
     * pending deletions are sent, all comments are requested and, after msg "OK", the feed's
     * comment rows are deleted before upserting. Feed counts are refreshed either way. min and max
     * are the oldest and newest created times in this reply, or -1 when it has none.
     */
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
                resolver.delete(CardProvider.POST_COMMENT_URI, " feed_id like ?", new String[]{feedId});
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
            resolver.update(CardProvider.FEEDS_URI, feedValues, " feed_id like ?", new String[]{feedId});
            long min = -1L;
            long max = -1L;
            for (int i = 0; i < size; i++) {
                JSONObject comment = comments.getJSONObject(i);
                ContentValues values = new ContentValues();
                // created arrives as text and is parsed as a long. Example: created 300, 100 and
                // 200 give min 100 and max 300.
                long created = Long.parseLong(comment.getString("created"));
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
                // Upsert by cid: update first, insert when no row matched.
                int updated = resolver.update(CardProvider.POST_COMMENT_URI, values, " _id like ?", new String[]{comment.getString("cid")});
                Log.d("mymy data", ";" + updated);
                if (updated < 1) {
                    resolver.insert(CardProvider.POST_COMMENT_URI, values);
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

    /**
     * Places a shop order and returns its payment URIs. Value shapes follow orderKeys and
     * orderParams by position. Once all four URIs are read the code is set to 200; a missing data
     * object, a missing URI or a null reply ends with code 500 and the exception text.
     */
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

    /**
     * Posts a card comment with an optional image path, sent as multipart. On "Success" the
     * comment is also stored as the card's card_description and an update_card broadcast is sent;
     * otherwise the server msg or the network error text is returned.
     */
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
                resolver.update(CardProvider.CARDS_URI, cv, "card_id LIKE ?", new String[]{cardId});
                String action = ContextUtils.getStringRes(ctx, R.string.action_update_card);
                ContextUtils.sendAction(ctx, action);
                return "Success";
            }
            return msg;
        } catch (JSONException e) {
            return ctx.getResources().getString(R.string.MSG_NETWORK_ERROR);
        }
    }

    /**
     * Logs in with user name and password without going through queryJson: the body is built with
     * task "login", so no token or uuid is added beyond the values, and an "Access Denied" reply
     * does not remove accounts. The password is sent as its MD5 hex. On "OK" the token is stored,
     * lastchanged reset and newsync set.
     */
    public final Bundle login(String user, String pass) {
        Context ctx = context;
        Bundle result = new Bundle();
        String[] params = { "user", "pass", "mode", "uuid", "model", "device_name", "os_version", "custom_id" };
        String[] values = { user, md5Hex(pass), "slogin", deviceUuid, DeviceInfo.getDeviceModel(), DeviceInfo.getBluetoothName(), DeviceInfo.getOsVersion(), appName };
        String loginUrl = baseUrl + "/v2_login";
        RequestBody requestBody = buildRequestBody("login", params, values);
        String jsonStr = executeRequest(loginUrl, requestBody);
        // A failed request puts the network error text under "token", as the other login methods
        // do.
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
            // The reply is parsed again so that a missing token, uid or user still returns the
            // server's msg; only unparsable text falls back to the exception message.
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

    /**
     * Logs in with a third-party access token; values are bound by position through
     * loginDeviceParams, with service and appid fixed. On "OK" it mirrors loginWithFacebook,
     * including resetting lastchanged and setting newsync.
     */
    public final Bundle loginThirdParty(String accessToken) {
        Bundle bundle = new Bundle();
        try {
            String[] params = loginDeviceParams;
            String appid = "118";
            String[] values = { accessToken, "oneid", DeviceInfo.getDeviceModel(), DeviceInfo.getBluetoothName(), DeviceInfo.getOsVersion(), appid };

            JSONObject json = queryJson("/v2_login_third_party", params, values);
            if (json == null) {
                bundle.putString("token", context.getResources().getString(R.string.MSG_NETWORK_ERROR));
                bundle.putBoolean("status", false);
                return bundle;
            }
            String msg = json.getString("msg");
            if (msg == null || !msg.contentEquals("OK")) {
                bundle.putString("token", context.getResources().getString(R.string.MSG_NETWORK_ERROR));
                bundle.putBoolean("status", false);
                return bundle;
            }
            bundle.putString("token", json.getString("token"));
            bundle.putString("uid", json.getString("uid"));
            bundle.putString("user", json.getString("user"));
            bundle.putBoolean("status", true);
            saveLastChanged(0);
            ContextUtils.setNewSync(context, true);
            return bundle;
        } catch (JSONException e) {
            e.printStackTrace();
            bundle.putBoolean("status", false);
            return bundle;
        }
    }

    /**
     * Returns true only when both result and msg are "Success"; local accounts and preferences are
     * left alone.
     */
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

    /**
     * Subscribes to a private card. A reply without code fails with the network error. Code 260
     * returns the server's card id with every "OL" removed, e.g. "OL57" becomes "57", together
     * with level and otp; other codes return the server msg.
     */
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

    /**
     * Same flow as subscribeCard, keyed by ticket serial; with a null cardId only serial is sent,
     * and code 260 returns serial instead of level and otp.
     */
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

    /**
     * Adds points from a ticket serial; card_id is sent only when cardId is non-null. Code 200
     * returns the card id and the new and current points from data.
     */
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

    /**
     * Marks the online card subscribed with "Y".
     */
    public final void setFlagOn(String cardId) {
        String status = "Y";
        updateSubscribed(cardId, status);
    }

    /**
     * Marks the online card not subscribed with "N".
     */
    public final void setFlagOff(String cardId) {
        String status = "N";
        updateSubscribed(cardId, status);
    }

    /**
     * Sends a feed action; status is set true only for result "Success". A null reply or another
     * result leaves it unset, which reads as false; likeFeed, unlikeFeed and clearLikeState rely
     * on that.
     */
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

    /**
     * Submits the checkout form. Code 200 with status in data returns the full cart, 200 without
     * it status true and no methods; code 288 returns authorize_uri and return_uri when present,
     * with status false; other codes keep the server msg with status false. A null reply throws
     * NullPointerException and ends with code 123.
     */
    public final CartUpdateResponse updateCart(String cardId, String note, String shippingAddress, String paymentMethod, String shippingMethod, String token) {
        CartUpdateResponse response = new CartUpdateResponse();
        try {
            JSONObject json;
            // Value shapes: token plus address uses cartParams with six values, token alone uses
            // checkoutParams, and no token sends five or four values through cartParams, leaving
            // out omise_token and, without an address, shipping_address.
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

    private static final String[] subscribeTicketParams = {
        "serial", "card_id"
    };

    private static final String[] locationUpdateParams = {"update", "lat", "lon"};
    public static final SparseArray<String> stringsById = new SparseArray<>();
    private final String[] cardSearchParamsPlastic = {"card_id", "offset", "keyword"};
    private final String[] productOrderParams = {"card_id", "product_id", "amount", "time"};
    private final String[] checkoutParamsPlastic = {"card_id", "note", "payment_method", "shipping_method", "return_uri",
            "shipping_address", "order_id"};
    private final String[] orderQrParams = {"card_id", "order_id", "qr"};

    /**
     * Binds a plastic card barcode; profile is "Y" or "N". On success msg holds the barcode and
     * the server code is passed through.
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
     * Binds a referrer code; on success msg holds the code that was sent.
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
     * Checks the server settings for this app version and returns flags: 1 for force_upgrade Y and
     * 16 for disable_online Y, so both give 17. A null reply, a msg other than "OK" or an error
     * also returns 16. Consent and profile state are stored only when a token exists; fullname is
     * stored in any case.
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
     * Posts a helpdesk message, with opt appended when non-null; returns true only for a
     * successful request whose result is "Success".
     */
    public final boolean postHelpdeskMessage(String cardId, String msg, String opt) {
        boolean result = false;
        String[] params;

        HelpdeskApi api = new HelpdeskApi(this.context, ApiConfig.baseUrl);
        params = new String[]{cardId, msg};
        if (opt != null) {
            params = new String[]{cardId, msg, opt};
        }
        HelpdeskApi.HelpdeskResponse res = api.request("api/helpdesk/postmsg", HelpdeskApi.messageKeys, params);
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
     * Returns the raw reply or null; JSON errors go to the caller.
     */
    public final JSONObject confirmUsePoint(String trans, String state) throws JSONException {
        return this.queryJson("/v2_confirm_use_point", confirmPointParams, new String[]{trans, state});
    }

    /**
     * Creates a credit purchase order; on code 200 returns the web and app strings from data.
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
     * Fetches a QR verify code; data's code is returned as otp along with verifycode and
     * displaycode.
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
     * Registers the push token under service "fcm"; returns true only when msg is "OK".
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
     * Asks the sync framework for an expedited, forced sync of the first account of the app's
     * account type; nothing happens without an account.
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
     * Removes only the card's rows from the all-coupon table; no request is sent and the card row
     * itself stays.
     */
    public final void deleteCard(String cardId) {
        Uri couponFeedsUri = CardProvider.COUPON_FEEDS_URI;
        this.resolver.delete(couponFeedsUri, "card_id like ?", new String[]{cardId});
    }

    /**
     * Sends a "delete" feed action and, on success, clears liked and mliked of that feed locally.
     */
    public final void clearLikeState(String feedId) {
        CardApi api = this;

        Bundle res = api.updateFeed(feedId, "delete");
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
            // Both times 0 or below mean a full refresh: pending likes of every card are pushed
            // first and the request goes out with no dates; otherwise both dates are sent.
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
                // An empty value array makes buildRequestBody send only the session fields.
                json = this.queryJson("/v2_get_allposts", dateRangeKeys, new String[0]);
            } else {
                json = this.queryJson("/v2_get_allposts", dateRangeKeys, new String[]{String.valueOf(toTime), String.valueOf(fromTime)});
            }
        } catch (JSONException e) {
            res.putBoolean("status", false);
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
                ContentValues cv = new ContentValues();
                JSONArray posts = json.getJSONArray("feeds");
                int len = posts.length();
                // toTime 0 with posts deletes every post row of all cards before the batch.
                if (toTime == 0 && len > 0) {
                    int count = this.resolver.delete(uri, "type like ?", new String[]{"post"});
                }
                for (int i = 0; i < len; i++) {
                    JSONObject post = posts.getJSONObject(i);
                    // Post card ids are stored with the "OL" prefix that local online card ids
                    // carry.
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
                    ContentProviderOperation payload = ContentProviderOperation.newUpdate(uri).withSelection("feed_id like ?", new String[]{feedId}).withValues(cv).build();
                    operations.add(payload);
                    payload = ContentProviderOperation.newInsert(uri).withValues(cv).build();
                    operations.add(payload);
                }
                this.resolver.applyBatch("com.synera.card.client.mockup", operations);
                this.resolver.notifyChange(uri, null);
                res.putInt("length", len);
                // to is the oldest created time in the reply, or 0 when there were no posts.
                if (oldestCreated == null) {
                    oldestCreated = 0L;
                }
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

    /**
     * Queries the map search service with a GET and returns the raw reply text or null.
     * Coordinates below 300 are included; otherwise only the URL-encoded keyword is sent.
     */
    public final String searchPlaceByName(String query, double lat, double lng) {
        String uri = "";
        if (lat < 300 && lng < 300) {
            uri = String.format(ApiConfig.mapSearchUrl + "mapsearch/json/search?locale=th&lat=%f&lon=%f&keyword=%s&span=360&limit=1&key=YOUR_API_KEY&version=2", lat, lng, Uri.encode(query));
        } else {
            uri = String.format(ApiConfig.mapSearchUrl + "mapsearch/json/search?locale=th&keyword=%s&span=360&limit=1&key=YOUR_API_KEY&version=2", Uri.encode(query));
        }
        Log.d("mymy search ooi url", uri);
        return executeRequest(uri, null);
    }

    /**
     * Same as searchPlaceByName, but the query is sent as a tag instead of a keyword.
     */
    public final String searchPlaceByTag(String query, double lat, double lng) {
        String uri = "";
        if (lat < 300 && lng < 300) {
            uri = String.format(ApiConfig.mapSearchUrl + "mapsearch/json/search?locale=th&lat=%f&lon=%f&tag=%s&span=360&limit=1&key=YOUR_API_KEY&version=2", lat, lng, Uri.encode(query));
        } else {
            uri = String.format(ApiConfig.mapSearchUrl + "mapsearch/json/search?locale=th&tag=%s&span=360&limit=1&key=YOUR_API_KEY&version=2", Uri.encode(query));
        }
        Log.d("mymy search ooi url", uri);
        return executeRequest(uri, null);
    }

    /**
     * Fetches a card by custom id and inserts it through saveCard, returning its id with code 200.
     * Other codes carry the server msg; a null reply or any error gives code 403 with the network
     * error text.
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
