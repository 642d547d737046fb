package app.util;

import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.util.Log;
import android.util.SparseArray;
import app.task.SubscribeTask;
import com.synera.cards.client.R;
import com.synera.cards.client.models.CartUpdateResponse;
import com.synera.cards.client.models.Credit;
import com.synera.cards.client.models.CreditResponse;
import com.synera.cards.client.models.Order;
import com.synera.cards.client.models.Response;
import com.synera.cards.client.providers.CardProvider;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CardApi {
	/**
	 * Each key array lists parameter names in the same order as the values passed with it to
	 * queryJson.
	 */
	private static final String[] shareParams = new String[] {"card_id", "app", "to", "from"};
	private static final String[] cardFilterOffsetParams = new String[] {"card_id", "filter", "offset"};
	private static final String[] couponParams = new String[] {"card_id", "coupon_id"};
	private static final String[] dateRangeKeys = new String[] { "to", "from" };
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
	private static final String[] linkParams = new String[] { "pp_id",
			"card_id", "thaiid", "creditcardid" };
	private static final String[] barcodeKeys = new String[] { "card_id",
			"card_barcode" };
	private static final String[] cardDetailParams = new String[] { "card_id" };
	private static final String[] promptPayParams = new String[] { "promptpay"  };

	/**
	 * This map is shared by all instances. sendCardSms looks up a rounded price here to build the
	 * SMS destination.
	 */
	public static final SparseArray<String> codeNames = new SparseArray<String>();

	private final String[] searchParams = new String[] { "card_id", "offset",
			"keyword" };
	private final String[] cardOffsetCategoryKeywordParams = new String[] {
			"card_id", "offset", "category", "keyword" };
	private final String[] cardFortryParams = new String[] { "card_id",
			"fortry" };
	private final String[] purchaseParams = new String[] { "card_id",
			"product_id", "amount", "time" };
	private final String[] checkoutParams = new String[] {"card_id", "note", "payment_method", "shipping_method", "omise_token"};
	private final String[] cardOrderParams = new String[] { "card_id", "order_id" };

	private final Context context;
	private ContentResolver resolver;

	/** Loads category ids, refreshing card counts of stored categories or fetching them from the server. */
	public final String[] loadCategories() {
		// Count cards for each category.
		String[] catIds = null;
		Cursor cursor = resolver.query(CardProvider.CATEGORIES_URI,
				new String[] { "cat_id" }, null, null, null);
		// Only more than one stored row counts as a cached list. With zero or one row, catIds
		// stays null and the categories are fetched from the server below.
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
				values.put("numcard", cardCursor.getCount());
				cardCursor.close();
				operations.add(ContentProviderOperation
						.newUpdate(CardProvider.CATEGORIES_URI)
						.withValues(values)
						.withSelection("cat_id LIKE ?",
								new String[] { catId }).build());
			}
			// All count updates go in one batch. A failure is only logged, and the stored ids are
			// still returned.
			try {
				resolver.applyBatch("com.synera.card.client.mockup", operations);
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (OperationApplicationException e) {
				e.printStackTrace();
			}
			cursor.close();
		}
		if (catIds == null) {
			final Uri uri = CardProvider.CATEGORIES_URI;
			try {
				final JSONObject result = queryJson(
						"/v2_get_store_categories", null, null);
				// A null reply returns null rather than an empty array.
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

				// Rows are processed from last to first, but catIds[i] still keeps the server's
				// order.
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
					// A category already stored under this cat_id is updated and any other is
					// inserted, so refetching does not add a second row.
					catCursor = resolver
							.query(uri,
									new String[] { "cat_id" },
									"cat_id LIKE ?",
									new String[] { category_id }, null);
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

	public final void clearNewLoginFlag() {
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(context);
		Log.d("mymy recieve", "setisnew:" + false);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean("isnewlogin", false);
		// commit() writes synchronously and returns only after the value is saved.
		editor.commit();
	}

	public final Bundle fetchCouponDetail(String card_id, String coupon_id) {
		JSONObject jsonObject;
		Bundle result = new Bundle();
		try {
			jsonObject = queryJson("/v3_get_coupon_detail", couponParams,
					new String[] { card_id, coupon_id });
			// A null reply makes getInt throw NullPointerException, which is caught below and
			// reported as a failed status.
			if (jsonObject.getInt("code") == 200) {
				result.putBoolean("status", true);
				JSONObject data = jsonObject.getJSONObject("data");
				String coupon_id_feed = data.getString("source_id");
				// The value is discarded. The call only makes a missing or non-integer created
				// field throw JSONException.
				data.getInt("created");
				Uri uri = CardProvider.COUPON_FEEDS_URI;
				ContentValues iValues = parseCoupon(data, card_id);
				// Update the stored coupon, then insert it.
				resolver.update(uri, iValues, "feed_id like ?",
						new String[] { coupon_id_feed });
				resolver.insert(uri, iValues);

				// The list field of data is returned as a string.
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

	public final CartUpdateResponse reorderCart(String cardId, String idStr) {
		final CartUpdateResponse response = new CartUpdateResponse();
		try {
			final JSONObject jsonObject = queryJson("/v2_shop_reorder",
					cardOrderParams, new String[] { cardId, idStr });
			response.code = jsonObject.getInt("code");
			if (response.code == 200) {
				final JSONObject cart = jsonObject.getJSONObject("data");
				// A cart without status still counts as success, but it carries no cart fields.
				// Payment methods and customer detail are then null.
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
		CardDatabaseHelper cardDatabaseHelper = new CardDatabaseHelper(context);
		SQLiteDatabase sqLiteDatabase = cardDatabaseHelper
				.getWritableDatabase();
		sqLiteDatabase.getVersion();

		// Whether the coupons are also written to the feed of all coupons.
		boolean delete = false;
		JSONObject jsonObject = null;
		JSONArray data;
		String query = "";
		Cursor delCur = null;
		Bundle result = new Bundle();
		Uri uri = CardProvider.COUPON_FEEDS_URI;
		// 1 and 2 pick the valid or invalid list. Every other value, 0 included, uses the plain
		// coupon feed.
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
			// A positive offset fetches a later page. An offset of 0 or below first clears the
			// like state of stored coupons with status D, then requests page 0.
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
				// An unknown valid value leaves jsonObject null, which is reported as a network
				// error below.
				default:
					jsonObject = null;
					break;
				}
			} else {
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
							// Only feed_id is used, because the card_id read just before is
							// overwritten.
							query = delCur.getString(delCur
									.getColumnIndex("card_id"));
							query = delCur.getString(delCur
									.getColumnIndex("feed_id"));
							clearLikeState(query);
						}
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
			// msg is read first and is required even on success. If it is missing, JSONException
			// is thrown and the failure result is returned.
			String status_msg = jsonObject.getString("msg");
			// A reply without a code field is treated as 200.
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
					// The end of the page becomes the next offset. For example, offset 20 with 10
					// items gives to = 30.
					to = offset + length;
					ContentValues iValues = new ContentValues();

					// Stored coupons of the card are wiped only on the first page and only when it
					// has items, so an empty data array keeps them. A reply with no data key at
					// all wipes them at the first-page branch further down.
					if (offset == 0 && length > 0) {
						resolver.delete(uri, "card_id like ?",
								new String[] { id });
					}

					for (int i = 0; i < length; i++) {
						jsonObject = data.getJSONObject(i);
						iValues.put("card_id", id);
						String coupon_id = jsonObject.getString("source_id");
						// As above, this only makes a coupon without an integer created field fail
						// the whole page with JSONException.
						jsonObject.getInt("created");
						
						iValues = parseCoupon(jsonObject, id);
						//update
						operations.add(ContentProviderOperation.newUpdate(uri).withSelection(
										"feed_id like ?",
										new String[] { coupon_id }).withValues(iValues).build());
						//insert
						operations.add(ContentProviderOperation.newInsert(uri)
								.withValues(iValues).build());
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
				// Observers of the selected list URI are notified once, after the batch has run.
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
		result.putInt("valid", valid);
		result.putBoolean("status", false);
		result.putString("MSG", "No Connection");
		return result;
	}

	/** Subscribes to the online card. */
	public final String subscribeOnlineCard(String cardId, String cardPass) {
		fetchCardDetail(cardId);
		syncCardFlags();
		try {
			final JSONObject object;
			// Without a password only cardId is passed, so fewer values than keys are sent.
			if (cardPass != null) {
				object = queryJson("/v2_subscribe_online_card", cardPassParams,
						new String[] { cardId, md5Hex(cardPass) });
			} else {
				object = queryJson("/v2_subscribe_online_card", cardPassParams,
						new String[] { cardId });
			}
			String msg = object.getString("msg");
			// On Success the card is also marked subscribed locally. On Request payment the return
			// value is "sms" followed by the server's code instead of the message.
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

	public final Bundle getCreditsByPromptPay(String key) throws JSONException {
		final Bundle result = new Bundle();
		final JSONObject data = queryJson("/v2_get_credits_by_promptpay",
				promptPayParams, new String[] { key });
		int code = data.getInt("code");
		String msg = data.getString("msg");

		result.putInt("code", code);
		result.putString("msg", msg);

		// Code 252 also fills in the first credit's details, but status is true only for 200.
		if (code == 200 || code == 252) {
			JSONArray dataArray = data.getJSONArray("data");
				// Only the first entry is read. An empty array throws JSONException to the caller.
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

	public final void markSubscribed(String cardId) {
		ContentValues values = new ContentValues();
		values.put("subscribed", "Y");
		ContentResolver contentResolver = resolver;
		Uri uri = CardProvider.CARDS_ONLINE_URI;
		// Rows are matched on _id, so cardId must be the row id of the online card.
		androidx.concurrent.futures.d.d("num=", contentResolver.update(uri, values, "_id LIKE ?",
				new String[] { cardId }), "mymy update subscriptiononlineCard");
		resolver.notifyChange(uri, null);
	}

	/** Gets credit product list of the card, filtered by category and keyword when given. */
	public final Response<ArrayList<Order>> fetchCreditProducts(String cardId,
			String idStr, boolean subscribe, long offset, String keyword,
			String category) {
		final Response<ArrayList<Order>> response = new Response<ArrayList<Order>>();
		JSONObject jsonObject = null;
		try {
			// When only a category is given, three values go with four keys, so keyword is left
			// without a value.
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

		String smsSendActionName = context.getString(R.string.action_sms_send);
		Intent sendIntent = new Intent(smsSendActionName);
		sendIntent.putExtra("cardprice", price);
		sendIntent.putExtra("confirmcode", code);
		// Both PendingIntents use request code 0, but their actions differ, so the system keeps
		// them as separate intents.
		PendingIntent messageSent = PendingIntent.getBroadcast(context, 0,
				sendIntent, 0);

		String smsDeliverActionName = context
				.getString(R.string.action_sms_deliver);
		Intent deliverIntent = new Intent(smsDeliverActionName);
		deliverIntent.putExtra("cardprice", price);
		deliverIntent.putExtra("code", code);
		PendingIntent messageDelivered = PendingIntent.getBroadcast(context, 0,
				deliverIntent, 0);

		// The price string is rounded to the nearest whole number to look up codeNames. For
		// example, "19.5" gives 20. A price that is not a number throws NumberFormatException
		// before anything is sent.
		String cardNum = codeNames.get(Math.round(Float
				.parseFloat(price)));
		String destinationAddress = "4210" + cardNum;
		SmsManager smsManager = SmsManager.getDefault();
		smsManager.sendTextMessage(destinationAddress, null,
				androidx.browser.trusted.h_2.b("7011", code), messageSent,
				messageDelivered);
		// The status is set as soon as the SMS is queued, before any sent or delivered broadcast
		// arrives.
		setCardStatus(cardId);
		subscribeListener.watingSMS(cardId, idStr, code);
	}

	/** Gets credit product list of the card for trying. */
	public final Response<ArrayList<Order>> fetchCreditProductsSimple(
			String cardId) {
		try {
			// fortry is sent as "true". The result is parsed with an empty idStr and subscribe set
			// to true.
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

	public final Bundle unbindPlasticCard(String plasticCardId, String cardid) {
		Context mContext = context;
		Bundle result = new Bundle();
		JSONObject jsonObject = null;
		try {

			// Values follow the key order, so plasticCardId is sent as card_id and cardid as
			// card_barcode.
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
					// On success, msg carries cardid rather than a server message.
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
					// A 200 reply without data yields an empty list, not null.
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
							// can_buy is true only when it is exactly "Y".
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

}
