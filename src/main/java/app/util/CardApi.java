package app.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseArray;
import com.synera.cards.client.R;
import com.synera.cards.client.models.CustomerDetail;
import com.synera.cards.client.providers.CardProvider;

import config.ApiConfig;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CardApi {
	private final String baseUrl;
	/**
	 * Each of these name lists is paired by position with an argument array passed to
	 * buildRequestBody. The order of names must match the order of the values.
	 */
	private final String[] searchParams = new String[] { "card_id", "offset",
			"keyword", };
	private final String[] cardOffsetParams = new String[] { "card_id",
			"offset", };
	private final String[] cardOffsetCategoryKeywordParams = new String[] {
			"card_id", "offset", "category", "keyword" };
	private final String[] cardFortryParams = new String[] { "card_id",
			"fortry" };
	private final String[] purchaseParams = new String[] { "card_id",
			"product_id", "amount", "time" };
	private final String[] cartParams = new String[] { "card_id", "note",
			"payment_method", "shipping_method", "shipping_address",
			"omise_token" };
	private final String[] orderKeys = new String[] { "card_id", "note",
			"payment_method", "shipping_method", "return_uri",
			"shipping_address", "order_id" };
	private final String[] orderParams = new String[] { "card_id", "note",
			"payment_method", "shipping_method", "return_uri", "order_id" };
	private final String[] checkoutParams = new String[] { "card_id", "note",
			"payment_method", "shipping_method", "omise_token" };
	private final String[] cardIdKeys = new String[] { "card_id" };
	private final String[] orderDetailParams = new String[] { "card_id",
			"order_id", "qr" };
	private final String[] cardIdInstanceParams = new String[] { "card_id" };
	private final String[] cardOrderParams = new String[] { "card_id",
			"order_id" };
	private static final String[] updateParams = new String[] { "update",
			"lat", "lon", };
	private static final String[] shareParams = new String[] { "card_id",
			"app", "to", "from" };
	private static final String[] cardFilterOffsetParams = new String[] {
			"card_id", "filter", "offset", };
	private static final String[] couponParams = new String[] { "card_id",
			"coupon_id" };
	private static final String[] dateRangeKeys = new String[] { "to", "from" };
	private static final String[] feedActionParams = new String[] { "feed_id",
			"action", "comment", "image" };
	private static final String[] emptyArgs = new String[] {};
	private static final String[] cardListParams = new String[] { "category",
			"offset", "keyword", "mode", "lat", "lon", };
	private static final String[] listKeywordParams = new String[] {
			"category", "offset", "keyword", "lat", "lon" };
	private static final String[] browseParams = new String[] { "category",
			"offset", "mode", "lat", "lon" };
	private static final String[] categoryListParams = new String[] {
			"category", "offset", "keyword", "mode", "lat", "lon" };
	private static final String[] categoryModeListParams = new String[] {
			"category", "offset", "mode", "lat", "lon" };
	private static final String[] cardIdParams = new String[] { "card_id" };
	private static final String[] cardPassParams = new String[] { "card_id",
			"pass" };
	private static final String[] cardCommentImageParams = new String[] {
			"card_id", "comment", "image" };
	private static final String[] actionKeys = new String[] { "card_id",
			"action" };
	private static final String[] appInfoKeys = new String[] { "version", "os",
			"custom_id" };
	private static final String[] pushParams = new String[] { "service",
			"push_token", "custom_id" };
	private final String appName;
	private static final String[] loginParams = new String[] { "access_token",
			"user", "service", "model", "device_name", "os_version", "appid" };
	private static final String[] loginDeviceParams = new String[] {
			"access_token", "service", "model", "device_name", "os_version",
			"appid" };
	private static final String[] codeFeedParams = new String[] { "code",
			"feed_id" };
	private final Context context;
	private static final String[] cardFilterParams = new String[] { "card_id",
			"filter" };
	private final String deviceUuid;
	private ContentResolver resolver;
	private static final String[] confirmPointParams = new String[] { "tid",
			"status" };
	private static final String[] linkParams = new String[] { "pp_id",
			"card_id", "thaiid", "creditcardid" };
	private static final String[] subscribeParams = new String[] { "card_id",
			"totp", "level" };
	private static final String[] cardSerialParams = new String[] { "serial",
			"card_id" };
	private static final String[] pointTicketParams = new String[] {
			"serial", "card_id" };
	private static final String[] cardIdOnlyParams = new String[] { "card_id" };
	private static final String[] giftParams = new String[] { "pid", "to",
			"from" };
	private static final String[] cidActionParams = new String[] { "cid",
			"action" };
	private static final String[] cardOnlyParams = new String[] { "card_id" };
	private static final String[] bindReferrerParams = new String[] {
			"card_id", "referrer_code" };
	private static final String[] barcodeParams = new String[] { "card_id",
			"card_barcode", "profile" };
	private static final String[] barcodeKeys = new String[] { "card_id",
			"card_barcode" };

	private static final String[] customUpdatedParams = new String[] {
		"custom_id", "updated"
	};

	private static final String[] cardDetailParams = new String[] { "card_id" };

	private static final String[] cardCdidParams = new String[] { "card_id",
			"cdid" };

	private static final String[] cdidOnlyParams = new String[] { "card_id",
			"cdid" };
	private static final String[] cdidCdpidParams = new String[] { "card_id",
			"cdid", "cdpid" };

	private static final String[] promptPayParams = new String[] { "promptpay" };

	/**
	 * The card id is matched with LIKE, so any '%' or '_' in it acts as a wildcard. Observers of
	 * the online cards URI are notified after the update.
	 */
	private void updateSubscribed(final String cardId, final String value) {
		ContentValues values = new ContentValues();
		values.put("subscribed", value); //$NON-NLS-1$
		resolver.update(CardProvider.CARDS_ONLINE_URI, values,
				"_id LIKE ?", new String[] { cardId }); //$NON-NLS-1$
		resolver.notifyChange(CardProvider.CARDS_ONLINE_URI, null);
	}

	/**
	 * The device uuid is read here, and on first use it is also stored, so building this object
	 * may write to the default preferences.
	 */
	public CardApi(final Context context, final String baseUrl) {
		this.baseUrl = baseUrl;
		this.context = context;
		this.resolver = context.getContentResolver();
		deviceUuid = getDeviceUuid(context);
		appName = ContextUtils.getAppId(context);
	}

	private hb.f0_2 buildRequestBody(String task, final String[] params,
			final String[] args) {
		hb.f0_2 params1 = null;
		StringBuilder builder = new StringBuilder();
		Log.d("mymy param",task);
		builder.append("?");
		final Context context = this.context;
		// With no arguments, or null names or arguments, the body holds only the session fields.
		// Here uuid is sent even for "login", and the token only when one exists.
		if (params == null || args == null || args.length <= 0) {
			hb.s_2.a_2 builder1 = new hb.s_2.a_2();
			String token = this.getSessionToken();
			if (token != null) {
				builder1.a("token", token);
			}
			builder1.a("uuid",getSessionId());
			builder1.a("locale",ContextUtils.getLanguage2(context));
			builder1.a("version",ContextUtils.getVersionName(context));
			return builder1.c();
		}


		int count = args.length;
		// Tasks are matched by substring, so any task path containing either name takes the
		// multipart branch.
		if(task.contains("/v2_add_card_comment") || task.contains("/v2_update_feed")){
			// Multipart upload so that an attached image file can be sent
			hb.y_2.a_2  builder2 = new hb.y_2.a_2();
			builder2.e(hb.y_2.g);
			for(int i=0;i<count;++i) {
				if (args[i] != null) {
					// An "image" name (any case) means the value is a file path to upload. Other
					// names become text fields. Null values are skipped.
					if(params[i].equalsIgnoreCase("image")){
						hb.u_2 partHeaders = hb.u_2.b.e(new String[] { "Content-Disposition", "form-data; name=\"image\"" });
						hb.c0_2 requestBody = hb.f0_2.c(hb.x_2.a_2.b("image/jpg"), new File(args[i]));
						hb.y_2.c part = hb.y_2.c.a_2.a(partHeaders, requestBody);
						builder2.c(part);
						builder2.b("image",args[i], hb.f0_2.c(hb.x_2.a_2.b("image/jpg"), new File(args[i])));
					}else{
						builder2.a(params[i], args[i]);}
				}
			}

			// Session fields follow the caller's fields. Unlike the form branch, no task-name
			// check applies here.
			builder2.a("token", this.getSessionToken());
			builder2.a("uuid", this.getSessionId());
			builder2.a("locale", ContextUtils.getLanguage2(context));
			builder2.a("version", ContextUtils.getVersionName(context));
			params1 = builder2.d();

		}else{
			hb.s_2.a_2 builder2 = new hb.s_2.a_2();
		// The names array must be at least as long as the arguments array. A null value is left
		// out of the body but still appears as "null" in the logged query string.
		for(int i=0;i <count;++i) {
			builder.append(params[i]);
			builder.append("=");
			builder.append(args[i]);
			builder.append("&");
			Log.d("mymy param", params[i] +";"+ args[i] );
			String value = args[i];
			if(value != null) {
				builder2.a(params[i], value);
			}
		}


			// Only a task equal to "login" is sent without token and uuid. Locale and version are
			// always added.
			if(!task.contentEquals("login")) {
				String token = this.getSessionToken();
				if (token != null) {
					builder2.a("token", token);
					builder.append("token=");
					// The token is masked so the logged query string never shows it.
					builder.append("***");
					builder.append("&");
					Log.d("mymy param", "token;***");
				}

				builder2.a("uuid", this.getSessionId());
				builder.append("uuid=");
				builder.append(getSessionId());
				builder.append("&");
				Log.d("mymy param", "uuid;"+ getSessionId());
			}


			builder2.a("locale", ContextUtils.getLanguage2(context));
			builder.append("locale=");
			builder.append(ContextUtils.getLanguage2(context));
			builder.append("&");
			builder2.a("version", ContextUtils.getVersionName(context));

			builder.append("version=");
			builder.append(ContextUtils.getVersionName(context));
			builder.append("&");
			Log.d("mymy queryString:", baseUrl + task + builder);
			params1 = builder2.c();
		}
			return params1;
	}

	/**
	 * The account token comes from the first account of the app's type, and the other token from
	 * the "token" preference. If no account token exists, the preference value is returned, which
	 * may be null. If both exist and differ, null is returned.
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
	 * Cards with status "A" are inserted, "U" updated and "D" deleted; other statuses are ignored.
	 * A missing required field throws JSONException before the batch runs, although photo-image
	 * rows deleted earlier stay deleted.
	 */
	private void saveCards(final JSONArray cards, final String token, int changed) throws JSONException {
		Log.d("mymy addcards", "start");
		final Uri uri = CardProvider.CARDS_URI;
		final int len = cards.length();
		final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		// Cards are walked from last to first, so batch operations run in reverse array order.
		for (int i0 = len - 1; i0 >= 0; --i0) {
			final ContentValues values = new ContentValues();
			final JSONObject object = cards.getJSONObject(i0);
			final boolean online = object.getString("card_id").startsWith(
					"OL");
			String cardId = object.getString("card_id"); //$NON-NLS-1$
			Log.d("mymy addcards", cardId + ";" + online);

			values.put("card_id", cardId); //$NON-NLS-1$
			String status = object.getString("status"); //$NON-NLS-1$

			Log.d("mymy addcards0.3", cardId+";"+status);

			if ((status.contentEquals("A"))
					|| (status.contentEquals("U"))) {
				String categoryId = object.getString("cat_id"); //$NON-NLS-1$
				String category = object.getString("category"); //$NON-NLS-1$
				Log.d("mymy addcards0.4", cardId+";"+categoryId);
				// org.json returns JSON null as the text "null". Such a card is put in category
				// "8"/"others" and forced to "U", so it is updated rather than inserted even when
				// it arrived as "A".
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
				if (object.has("sscreated")) { //$NON-NLS-1$
					values.put("sscreated", object.getInt("sscreated")); //$NON-NLS-1$ //$NON-NLS-2$
				}
				values.put("created", object.getInt("created")); //$NON-NLS-1$ //$NON-NLS-2$
				values.put("expire_date", object //$NON-NLS-1$
						.getInt("expire_date")); //$NON-NLS-1$
				Log.d("mymy addcards2", cardId+";");
					// unique_id is optional. If it is absent or not an int, the column is simply
					// not set.
					try {
						values.put("unique_id", object.getInt("unique_id")); //$NON-NLS-1$ //$NON-NLS-2$
					} catch (Exception e) {
						e.printStackTrace();
					}

				final int threchange = object.getInt("changed"); //$NON-NLS-1$

				values.put("changed", threchange); //$NON-NLS-1$
				// Tracks the highest "changed" among A/U cards. For example, input 100 and cards
				// with 120 and 90 leave 120.
				changed = threchange > changed ? threchange : changed;

				String thumbnail = null;
				String full = null;
				Log.d("mymy addcards3", cardId+";");
				// Card ids starting with "OL" are online cards. Their images come from a base path
				// with "/crop" and "/full" suffixes.
				if (online) {
					Log.d("mymy  add online",cardId);
					thumbnail = object.getString("images") + "/crop";
					full = object.getString("images") + "/full";
					Log.d("mymy card online",thumbnail);
					if (object.has("menu")) {
						JSONArray menuArr = object
								.getJSONArray("menu");
						menuArr.toString();
						values.put("menu_config", menuArr.toString());
					}
					// Flags are only ever set to 1 when listed, so an update never clears a flag
					// the server stopped sending. For type_coupon, "no_qr" sets 1 and "with_qr"
					// sets 2, while "by_merchant" adds 3. So [with_qr, by_merchant] gives 5, but
					// [by_merchant, with_qr] gives 2.
					int type_coupon = 0;
					final JSONArray array = object.getJSONArray("app");
					int enabled=0;
					int i2 = 0;
					for (int arr = array.length(); i2 < arr; ++i2) {
						String app = array.getString(i2);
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
							// The last listed type_point entry wins. If none is listed, the column
							// is left unset.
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
						// A JSON null level is stored as an empty string.
						if ((level == null)
								|| (level.contentEquals("null"))) {
							level = "";
						}
						Log.d("mymy level_id", level);
						values.put("level_id", level);
					}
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
					values.put("card_type", 1);
					// Images are walked from last to first, and local_id counts up in that walk.
					// With three images, index 2 gets 1 and index 0 gets 3.
					final JSONArray arr = object.getJSONArray("images");
					int index = arr.length() - 1;
					Log.d("mymy_card photo", index+";");
					thumbnail = object.getString("images_thumb");
					boolean found_default = false;
					int j = 1;

					// This delete runs immediately rather than in the batch, so old images are
					// gone even if the batch later fails.
					resolver.delete(CardProvider.IMAGES_REAL_URI,
							"card_id like ?",
							new String[] { object.getString("card_id") });

					for (; index >= 0; --index) {
						final JSONObject image = arr.getJSONObject(index);
						Log.d("mymy_card photo d", index+";"+ image.getInt("thumb"));

						String url = ApiConfig.BASE_URL
								+ image.getString("path");
						// The URL embeds the token and device uuid, so its MD5 image_id changes
						// whenever the token does.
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
				if (thumbnail != null && thumbnail.length() > 1) {
					values.put("thumb_id", thumbnail);
				} else if (full != null && full.length() > 1) {
					values.put("thumb_id", full);
				}

				values.put("name", object.getString("name")); //$NON-NLS-1$ //$NON-NLS-2$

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
			// Failures are only printed, so saveLastChanged still records the new maximum even
			// when nothing was applied.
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
	 * The value is cached under "muuid" and read from ANDROID_ID only on first use. commit()
	 * writes synchronously. A null ANDROID_ID is stored as null and looked up again next time.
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
	 * Any task value other than 1 or 2 falls back to the feeds URI.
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
	 * A null or empty response returns null, and a response that is not JSON throws JSONException.
	 * A missing "msg" is caught and ignored.
	 */
	private JSONObject queryJson(String task, String[] params, String[] args) throws JSONException {
		String response;
		JSONObject result = null;
		Context context = this.context;
		final long started = System.currentTimeMillis();
		Log.d("jsonQuery:", baseUrl + task);
		response = executeRequest(baseUrl + task, this.buildRequestBody(task, params, args));
		Log.d("jsonQuery2:", baseUrl + task);
		Log.d("mymy rawjson",";"+response);
		if ((response != null) && (!response.isEmpty())) {
			result = new JSONObject(response);
			try {
				String message = result.getString("msg");
				// A rejected session drops the stored accounts
				if ((message != null) && (message.equalsIgnoreCase("Access Denied"))) {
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
	 * Returns 32 lowercase hex digits, or null if UTF-8 or MD5 is unavailable.
	 */
	private static String md5Hex(final String raw) {
		try {
			final byte[] bytes = raw.getBytes("UTF-8"); //$NON-NLS-1$
			final MessageDigest digest = MessageDigest.getInstance("MD5"); //$NON-NLS-1$
			final byte[] digested = digest.digest(bytes);
			final StringBuilder builder = new StringBuilder(
					digested.length * 2);
			for (final byte b : digested) {
				// Masking turns the signed byte into 0..255, so each byte gives exactly two
				// digits: -1 gives "ff", not "ffffffff".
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
	 * Requires a "customer" object with all seven string fields. Any missing field throws
	 * JSONException.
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
	 * MON is bit 0 through SUN at bit 6. For example, ["MON","FRI"] gives 0x11 = 17. Unknown names
	 * are ignored, and repeated days change nothing.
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
	 * Keys not listed here make get() return null.
	 */
	public static final SparseArray<String> codeNames = new SparseArray<String>();
	static {
		codeNames.put(10, "501"); //$NON-NLS-1$
		codeNames.put(20, "502"); //$NON-NLS-1$
		codeNames.put(30, "503"); //$NON-NLS-1$
		codeNames.put(49, "504"); //$NON-NLS-1$
		codeNames.put(79, "507"); //$NON-NLS-1$
		codeNames.put(99, "509"); //$NON-NLS-1$
		codeNames.put(149, "514"); //$NON-NLS-1$
	}
}
