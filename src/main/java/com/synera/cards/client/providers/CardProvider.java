/*
 * Exposes the app's local SQLite tables through one content authority. onCreate registers each
 * path with a UriMatcher, and tableName turns the matched code into a table name. For the feeds
 * join path it returns a join expression, and it falls back to the card table when nothing
 * matches. query, insert, update and delete all resolve their table through tableName and use the
 * one CardDatabaseHelper instance. Writes notify observers of the Uri so cursors registered by
 * query can refresh. applyBatch wraps a list of operations in a single transaction, and update
 * holds back its notification while that transaction is open. onCreate must run before any other
 * method, since it creates the matcher and resolver they read.
 */
package com.synera.cards.client.providers;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;

import app.util.CardDatabaseHelper;

public class CardProvider extends ContentProvider
{
    /**
     * Every Uri shares one authority. The path segment after it picks the table, and a further
     * numeric segment, as in cards/5, resolves to the same table through the matching _ID code.
     */
    public static final Uri CARDS_URI = Uri.parse("content://com.synera.card.client.mockup/cards");
    public static final Uri CATEGORIES_URI = Uri.parse("content://com.synera.card.client.mockup/categories");
    public static final Uri CARDS_ONLINE_URI = Uri.parse("content://com.synera.card.client.mockup/cardsonline");
    public static final Uri FEEDS_URI = Uri.parse("content://com.synera.card.client.mockup/feeds");
    public static final Uri FEEDS_JOIN_URI = Uri.parse("content://com.synera.card.client.mockup/feedsjoin");
    public static final Uri IMAGES_REAL_URI = Uri.parse("content://com.synera.card.client.mockup/images_real");
    public static final Uri IMAGE_TMP_URI = Uri.parse("content://com.synera.card.client.mockup/image_tmp");
    public static final Uri NEWS_URI = Uri.parse("content://com.synera.card.client.mockup/news");
    public static final Uri MSGS_URI = Uri.parse("content://com.synera.card.client.mockup/msgs");
    public static final Uri COMMENT_FEEDS_URI = Uri.parse("content://com.synera.card.client.mockup/commentfeeds");
    public static final Uri COUPON_FEEDS_URI = Uri.parse("content://com.synera.card.client.mockup/couponfeeds");
    public static final Uri COUPON_FEEDS_VALID_URI = Uri.parse("content://com.synera.card.client.mockup/couponfeeds_valid");
    public static final Uri COUPON_FEEDS_INVALID_URI = Uri.parse("content://com.synera.card.client.mockup/couponfeeds_invalid");
    public static final Uri POST_COMMENT_URI = Uri.parse("content://com.synera.card.client.mockup/postcomment");
    // Further names the callers use for the tables above.
    public static final Uri CARD_SETTINGS_URI = CARDS_ONLINE_URI;
    public static final Uri MESSAGES_URI = MSGS_URI;
    public static final Uri MESSAGE_URI = MSGS_URI;
    public static final Uri FEED_LIKES_URI = FEEDS_URI;
    public static final Uri COUPONS_URI = COUPON_FEEDS_URI;
    public static final Uri ALL_COUPON_URI = COUPON_FEEDS_URI;
    public static final Uri VALID_COUPON_URI = COUPON_FEEDS_VALID_URI;
    // Rewards, branches, ledgers, points and orders are not kept on the device; these paths match
    // no table, so the provider falls back to the card table for them.
    public static final Uri REWARDS_URI = Uri.parse("content://com.synera.card.client.mockup/rewards");
    public static final Uri BRANCHES_URI = Uri.parse("content://com.synera.card.client.mockup/branches");
    public static final Uri LEDGERS_URI = Uri.parse("content://com.synera.card.client.mockup/ledgers");
    public static final Uri POINTS_URI = Uri.parse("content://com.synera.card.client.mockup/points");
    public static final Uri ORDERS_URI = Uri.parse("content://com.synera.card.client.mockup/orders");
    /**
     * Match codes come in pairs: the odd code is the bare path and the next even code is that path
     * followed by a numeric id. tableName maps both codes of a pair to one table.
     */
    private static final int CARDS = 1;
    private static final int CARDS_ID = 2;
    private static final int CATEGORIES = 3;
    private static final int CATEGORIES_ID = 4;
    private static final int CARDS_ONLINE = 5;
    private static final int CARDS_ONLINE_ID = 6;
    private static final int FEEDS = 7;
    private static final int FEEDS_ID = 8;
    private static final int IMAGES_REAL = 9;
    private static final int IMAGE_REAL_ID = 10;
    private static final int IMAGE_TMP = 11;
    private static final int IMAGE_TMP_ID = 12;
    private static final int NEWS = 13;
    private static final int NEWS_ID = 14;
    private static final int MSGS = 15;
    private static final int MSGS_ID = 16;
    private static final int COMMENT_FEEDS = 17;
    private static final int COMMENT_FEEDS_ID = 18;
    private static final int COUPON_FEEDS = 19;
    private static final int COUPON_FEEDS_ID = 20;
    private static final int POST_COMMENT = 21;
    private static final int POST_COMMENT_ID = 22;
    private static final int FEEDS_JOIN = 23;
    private static final int FEEDS_JOIN_ID = 24;
    private static final int COUPON_FEEDS_VALID = 25;
    private static final int COUPON_FEEDS_VALID_ID = 26;
    private static final int COUPON_FEEDS_INVALID = 27;
    private static final int COUPON_FEEDS_INVALID_ID = 28;
    /**
     * Shared helper obtained in onCreate; every read and write goes through its writable database.
     */
    private CardDatabaseHelper database;
    private Context context;
    private UriMatcher uriMatcher;
    /**
     * Resolver from the provider's context, used to send change notifications after writes.
     */
    private ContentResolver resolver;
    /**
     * Resolves a Uri to the table string handed to SQLite. The id segment of an _ID path only
     * decides the match and is never added to a where clause, so cards/7 and cards touch the same
     * rows unless the caller passes its own selection. Paths that match nothing, such as rewards,
     * and non-numeric ids such as cards/abc, get -1 from the matcher and return card through the
     * default branch.
     */
    private String tableName(Uri uri)
    {
        switch(uriMatcher.match(uri))
        {
            case CARDS:
            case CARDS_ID:
                return "card";
            case CARDS_ONLINE:
            case CARDS_ONLINE_ID:
                return "cards_online";
            case COUPON_FEEDS_VALID:
            case COUPON_FEEDS_VALID_ID:
                return "feedscoupon_valid";
            case COUPON_FEEDS_INVALID:
            case COUPON_FEEDS_INVALID_ID:
                return "feedscoupon_invalid";
            case IMAGE_REAL_ID:
            case IMAGES_REAL:
                return "image";
            case IMAGE_TMP:
            case IMAGE_TMP_ID:
                return "tmp_image";
            case NEWS:
            case NEWS_ID:
                return "news";
            case FEEDS:
            case FEEDS_ID:
                return "feeds";
            case MSGS:
            case MSGS_ID:
                return "cards_msg";
            case CATEGORIES_ID:
            case CATEGORIES:
                return "categories";
            case POST_COMMENT:
            case POST_COMMENT_ID:
                return "comment_feed";
            case COUPON_FEEDS:
            case COUPON_FEEDS_ID:
                return "feedscoupon";
            case COMMENT_FEEDS:
            case COMMENT_FEEDS_ID:
                return "feedscomment";
            case FEEDS_JOIN:
            case FEEDS_JOIN_ID:
                // A join expression rather than one table name, accepted by
                // SQLiteQueryBuilder.setTables for reads. The inner join pairs each feed row with
                // the card whose card_id it carries, and feeds with no matching card are left out.
                return "feeds INNER JOIN card on feeds.card_id=card.card_id ";
            default:
                return "card";
        }
    }
    /**
     * Runs all operations inside one transaction on the helper's writable database. Each
     * operation's apply calls back into this provider's insert, update or delete, which take their
     * database from the same helper, so their writes join this transaction. results[i] always
     * holds the result of operations.get(i).
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException
    {
        final int numOperations = operations.size();
        final ContentProviderResult[] results = new ContentProviderResult[numOperations];
        final SQLiteDatabase db = database.getWritableDatabase();
        db.beginTransaction();
        try
        {
            // operations are applied from the last one to the first one
            for (int i = numOperations - 1; i >= 0; i--) {
                results[i] = operations.get(i).apply(this, results, i);
            }
            db.setTransactionSuccessful();
        }
        catch (OperationApplicationException e)
        {
            // The exception is rethrown after logging. endTransaction still runs in the finally
            // block, and because the success flag was never set, the transaction's writes are
            // rolled back.
            Log.d("error", "batch failed: "+e.getLocalizedMessage());
            throw e;

        }
        finally {
            db.endTransaction();
        }
        return results;
    }
    /**
     * A null whereClause removes every row of the table, which is how account removal clears each
     * table. Observers of the Uri are notified even when nothing was deleted.
     */
    @Override
    public int delete(Uri uri, String whereClause, String[] whereArgs)
    {
        int count = database.getWritableDatabase().delete(tableName(uri), whereClause, whereArgs);
        resolver.notifyChange(uri, null);
        return count;
    }
    /**
     * Returns the table name, or the feeds join expression, as the type string for the Uri instead
     * of a MIME type.
     */
    @Override
    public String getType(Uri uri)
    {
        return tableName(uri);
    }
    /**
     * Writes with CONFLICT_REPLACE, so a row that clashes with an existing one on a unique or
     * primary key replaces it instead of failing. insertWithOnConflict returns -1 on error, and
     * only a real row id triggers a notification. The returned Uri appends the row id to CARDS_URI
     * for every table, so row 42 gives .../cards/42.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        long rowId = database.getWritableDatabase().insertWithOnConflict(tableName(uri), null, values, SQLiteDatabase.CONFLICT_REPLACE);
        if(rowId!=-1)resolver.notifyChange(uri,null);
        return Uri.parse(CARDS_URI + "/" + rowId);
    }
    /**
     * Sets up the fields that every other method reads. The matcher starts at NO_MATCH, so
     * unregistered paths yield -1, and a # pattern matches only a segment made of digits.
     */
    @Override
    public boolean onCreate()
    {
        context = getContext();
        resolver = context.getContentResolver();
        database = CardDatabaseHelper.getInstance(context);
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Must equal the authority used in the Uri constants above, or none of those Uris would
        // match a registered path.
        final String api_host="com.synera.card.client.mockup";
        uriMatcher.addURI(api_host, "cards", CARDS);
        uriMatcher.addURI(api_host, "cards/#", CARDS_ID);
        uriMatcher.addURI(api_host, "categories", CATEGORIES);
        uriMatcher.addURI(api_host, "categories/#", CATEGORIES_ID);
        uriMatcher.addURI(api_host, "cardsonline", CARDS_ONLINE);
        uriMatcher.addURI(api_host, "cardsonline/#", CARDS_ONLINE_ID);
        uriMatcher.addURI(api_host, "commentfeeds", COMMENT_FEEDS);
        uriMatcher.addURI(api_host, "commentfeeds/#", COMMENT_FEEDS_ID);
        uriMatcher.addURI(api_host, "couponfeeds", COUPON_FEEDS);
        uriMatcher.addURI(api_host, "couponfeeds/#", COUPON_FEEDS_ID);
        uriMatcher.addURI(api_host, "feeds", FEEDS);
        uriMatcher.addURI(api_host, "feeds/#", FEEDS_ID);
        uriMatcher.addURI(api_host, "feedsjoin", FEEDS_JOIN);
        uriMatcher.addURI(api_host, "feedsjoin/#", FEEDS_JOIN_ID);
        uriMatcher.addURI(api_host, "images_real", IMAGES_REAL);
        uriMatcher.addURI(api_host, "images_real/#", IMAGE_REAL_ID);
        uriMatcher.addURI(api_host, "image_tmp", IMAGE_TMP);
        uriMatcher.addURI(api_host, "image_tmp/#", IMAGE_TMP_ID);
        uriMatcher.addURI(api_host, "news", NEWS);
        uriMatcher.addURI(api_host, "news/#", NEWS_ID);
        uriMatcher.addURI(api_host, "msgs", MSGS);
        uriMatcher.addURI(api_host, "msgs/#", MSGS_ID);
        uriMatcher.addURI(api_host, "postcomment", POST_COMMENT);
        uriMatcher.addURI(api_host, "postcomment/#", POST_COMMENT_ID);
        uriMatcher.addURI(api_host, "couponfeeds_valid", COUPON_FEEDS_VALID);
        uriMatcher.addURI(api_host, "couponfeeds_valid/#", COUPON_FEEDS_VALID_ID);
        uriMatcher.addURI(api_host, "couponfeeds_invalid", COUPON_FEEDS_INVALID);
        uriMatcher.addURI(api_host, "couponfeeds_invalid/#", COUPON_FEEDS_INVALID_ID);
        return false;
    }
    /**
     * Builds the read on the Uri's table string, so the feeds join path works here. Strict mode
     * makes the builder check the selection before running it. setNotificationUri ties the cursor
     * to the Uri, so a later notifyChange from insert, update or delete on that Uri marks the
     * cursor's data as changed.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        sqLiteQueryBuilder.setTables(tableName(uri));
        sqLiteQueryBuilder.setStrict(true);
        SQLiteDatabase sqLiteDatabase = database.getWritableDatabase();
        Cursor cursor = sqLiteQueryBuilder.query(sqLiteDatabase, projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }
    /**
     * Notifies only when rows changed and this thread holds neither a transaction nor the database
     * lock. Inside applyBatch, inTransaction is true, so batch updates send no notification. An
     * update touching 3 rows outside a batch returns 3 and notifies the Uri; the same update
     * inside a batch returns 3 silently.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        SQLiteDatabase db = database.getWritableDatabase();
        int count = db.update(tableName(uri), values, selection, selectionArgs);
        if(!db.inTransaction() && !db.isDbLockedByCurrentThread() && count>0 ) {
            String path = uri.getPath();
            Log.d("mymy content provider update data", path);
            resolver.notifyChange(uri, null);
        }
        return count;
    }
}
