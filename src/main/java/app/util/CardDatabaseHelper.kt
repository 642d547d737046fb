/*
 * Owns the local SQLite file card.db. On a fresh install it creates every table at once: cards,
 * their images, feeds, coupons, categories, catalogue cards, comments, news and messages. It also
 * brings files written by older releases up to schema version 66. Callers share one helper through
 * getInstance, and the framework runs onCreate or onUpgrade the first time a readable or writable
 * database is requested, not when the helper is built. onUpgrade is cumulative: each block is
 * keyed on the version a file comes from, so an old file passes through every later block in
 * order, then the news step.
 */
package app.util

import android.accounts.AccountManager
import android.annotation.SuppressLint
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.facebook.login.LoginManager
import com.synera.cards.client.R

/**
 * Version 66 is compared with the file's stored user_version by SQLiteOpenHelper. A file with no
 * schema goes to onCreate, a lower version goes to onUpgrade(old, 66), and a higher one goes to
 * the default onDowngrade, which throws. Raising this number is the only way a new upgrade block
 * ever runs on installed files.
 */
class CardDatabaseHelper(private val context: Context) : SQLiteOpenHelper(context, "card.db", null, 66) {

    companion object {
        const val NONE = 0
        /** card_type of a card that comes from the server (0 online, 1 photo). */
        const val ONLINE = 0

        /** News items of /v2_get_news, read by NewsGridAdapter (CardProvider path "news"). */
        const val CREATE_NEWS = "CREATE TABLE news(" +
                "news_id TEXT NOT NULL PRIMARY KEY, " +
                "card_id TEXT, " +
                "card_name TEXT, " +
                "created INTEGER, " +
                "img_path TEXT, " +
                "link TEXT, " +
                "size TEXT, " +
                "type TEXT" +
                ");"

        /**
         * The field only ever receives the application context (see getInstance), so keeping it in
         * a static field does not hold on to an activity; the annotation silences the lint warning
         * about static contexts.
         */
        @SuppressLint("StaticFieldLeak")
        private var instance: CardDatabaseHelper? = null

        /**
         * Creates the shared helper on the first call; later calls return that same object and
         * ignore their context argument. Opening the file, and with it onCreate or onUpgrade,
         * waits until the first getReadableDatabase or getWritableDatabase.
         */
        @JvmStatic
        fun getInstance(context: Context): CardDatabaseHelper {
            if (instance == null) {
                // applicationContext lives as long as the process; it is also the context that
                // onUpgrade later passes to ContextUtils and AccountManager.
                instance = CardDatabaseHelper(context.applicationContext)
            }
            return instance!!
        }
    }


    /**
     * Runs once, inside the framework's transaction, when card.db has no schema yet. If any
     * statement throws, the whole creation rolls back and is tried again on the next open. It
     * writes the newest layout directly, so onUpgrade is not called for this file afterwards.
     */
    override fun onCreate(db: SQLiteDatabase?) {

        // card holds one row per card, keyed by the card_id string; an insert with an existing
        // card_id fails the primary key unless it asks to replace on conflict. SQLite has no
        // boolean type, so the BOOLEAN flags store 0 or 1. has_comment is the one flag that
        // defaults to 1, so a row inserted without it reads back 1.
        db!!.execSQL("CREATE TABLE card(" +
                "card_id TEXT NOT NULL PRIMARY KEY," +
                "card_type INTEGER," +
                "cat_id INTEGER," +
                "category TEXT," +
                "changed INTEGER," +
                "created INTEGER," +
                "expire_date INTEGER," +
                "flag INTEGER," +
                "images_id TEXT," +
                "name TEXT," +
                "status TEXT," +
                "tel TEXT," +
                "thumb_id TEXT," +
                "unique_id INTEGER," +
                "unread_feeds INTEGER DEFAULT 0," +
                "url TEXT," +
                "card_description TEXT," +
                "pin INTEGER DEFAULT 0," +
                "has_helpdesk BOOLEAN DEFAULT 0," +
                "has_shop BOOLEAN DEFAULT 0," +
                "has_shop_buy BOOLEAN DEFAULT 0," +
                "has_coupon BOOLEAN DEFAULT 0," +
                "has_self_redeem BOOLEAN DEFAULT 0," +
                "has_comment BOOLEAN DEFAULT 1," +
                "has_point BOOLEAN DEFAULT 0," +
                "has_offlinepoint BOOLEAN DEFAULT 0," +
                "has_commentpost BOOLEAN DEFAULT 0," +
                "has_referer BOOLEAN DEFAULT 0," +
                "has_plastic BOOLEAN DEFAULT 0," +
                "has_credits BOOLEAN DEFAULT 0," +
                "ooi_id TEXT," +
                "tags TEXT," +
                "nears INTEGER DEFAULT 0," +
                "noti INTEGER DEFAULT 0," +
                "mnoti INTEGER DEFAULT 0," +
                "hide INTEGER DEFAULT 0," +
                "mhide INTEGER DEFAULT 0," +
                "img_update TEXT," +
                "level_id TEXT," +
                "type_coupon INTEGER DEFAULT 0," +
                "sscreated INTEGER," +
                "branch TEXT," +
                "menu_config TEXT," +
                "unread_app_feeds INTEGER DEFAULT 0," +
                "unread_app_helpdesk INTEGER DEFAULT 0," +
                "type_point INTEGER DEFAULT 0" +
                ");")



        // Rows are keyed by image_id, but fid is also UNIQUE and NOT NULL, so a second row with
        // the same fid is rejected, as is a row with no fid or no img_url. img keeps the picture
        // bytes in the row itself.
        db.execSQL("CREATE TABLE image(" +
                "image_id TEXT NOT NULL PRIMARY KEY," +

                "fid TEXT not null unique, " +
                "img_url TEXT NOT NULL, " +

                "img BLOB, " +
                "card_id TEXT," +
                "local_id INTEGER, " +
                "defaultOrder INTEGER, " +
                "img_order INTEGER," +
                "status TEXT" +
                ");")


        // feeds, feedscomment and the coupon tables all start with the same feed columns, from
        // feed_id through readed; the coupon tables also insert updated after created. feeds alone
        // adds the like and comment fields, all starting at 0.
        db.execSQL("CREATE TABLE feeds(" +
                "feed_id TEXT NOT NULL PRIMARY KEY, " +
                "card_id TEXT, " +
                "detail TEXT," +
                "expired INTEGER, " +
                "created INTEGER," +
                "image TEXT," +
                "source_id TEXT ," +
                "link TEXT," +
                "pin INTEGER," +
                "image_url TEXT, " +
                "status TEXT, " +
                "type TEXT," +
                "readed INTEGER, " +
                "liked BOOLEAN DEFAULT 0, " +
                "commented BOOLEAN DEFAULT 0," +
                "like_count INTEGER DEFAULT 0, " +
                "comment_count INTEGER DEFAULT 0, " +
                "mliked INTEGER DEFAULT 0" +
                ");")

        db.execSQL("CREATE TABLE feedscomment(" +
                "feed_id TEXT NOT NULL PRIMARY KEY, " +
                "card_id TEXT, " +
                "detail TEXT," +
                "expired INTEGER, " +
                "created INTEGER," +
                "image TEXT," +
                "source_id TEXT, " +
                "link TEXT," +
                "pin INTEGER," +
                "image_url TEXT, " +
                "status TEXT, " +
                "type TEXT," +
                "readed INTEGER" +

                ");")

        // Extends the feed columns with usage and timing fields. Values left out on insert read
        // back as the defaults: used 0, total and avaiable 1, useflag 127, and -1 for use_date,
        // live_begin and received.
        db.execSQL("CREATE TABLE feedscoupon(" +
                "feed_id TEXT NOT NULL PRIMARY KEY, " +
                "card_id TEXT, " +
                "detail TEXT," +
                "expired INTEGER, " +
                "created INTEGER," +
                "updated INTEGER, " +
                "image TEXT," +
                "source_id TEXT, " +
                "link TEXT," +
                "pin INTEGER," +
                "image_url TEXT, " +
                "status TEXT, " +
                "type TEXT," +
                "readed INTEGER," +
                "used INTEGER DEFAULT 0, " +
                "limit_no  INTEGER default 0," +
                "limited BOOLEAN DEFAULT 0," +
                "useflag INTEGER default 127, " +
                "begin_date INTEGER, " +
                "total INTEGER default 1, " +
                "avaiable default 1, " +
                "pass_code Text, " +
                "use_date INTEGER default -1, " +
                "duration INTEGER default 0, " +
                "duration_type TEXT, " +
                "live_begin INTEGER default -1"  + ", " +
        "received INTEGER default -1"  + ");")


        // feedscoupon_valid and feedscoupon_invalid repeat the feedscoupon column list exactly.
        // The upgrade blocks for versions 63 and 64 build the same three layouts, so changing any
        // of these statements needs the matching change there.
        db.execSQL("CREATE TABLE feedscoupon_valid(" +
                "feed_id TEXT NOT NULL PRIMARY KEY, " +
                "card_id TEXT, " +
                "detail TEXT," +
                "expired INTEGER, " +
                "created INTEGER," +
                "updated INTEGER, " +
                "image TEXT," +
                "source_id TEXT, " +
                "link TEXT," +
                "pin INTEGER," +
                "image_url TEXT, " +
                "status TEXT, " +
                "type TEXT," +
                "readed INTEGER," +
                "used INTEGER DEFAULT 0, " +
                "limit_no  INTEGER default 0," +
                "limited BOOLEAN DEFAULT 0," +
                "useflag INTEGER default 127, " +
                "begin_date INTEGER, " +
                "total INTEGER default 1, " +
                "avaiable default 1, " +
                "pass_code Text, " +
                "use_date INTEGER default -1, " +
                "duration INTEGER default 0, " +
                "duration_type TEXT, " +
                "live_begin INTEGER default -1"  + ", " +
        "received INTEGER default -1"  + ");")


        // Same columns as feedscoupon_valid; the two tables differ only in name.
        db.execSQL("CREATE TABLE feedscoupon_invalid(" +
                "feed_id TEXT NOT NULL PRIMARY KEY, " +
                "card_id TEXT, " +
                "detail TEXT," +
                "expired INTEGER, " +
                "created INTEGER," +
                "updated INTEGER, " +
                "image TEXT," +
                "source_id TEXT, " +
                "link TEXT," +
                "pin INTEGER," +
                "image_url TEXT, " +
                "status TEXT, " +
                "type TEXT," +
                "readed INTEGER," +
                "used INTEGER DEFAULT 0, " +
                "limit_no  INTEGER default 0," +
                "limited BOOLEAN DEFAULT 0," +
                "useflag INTEGER default 127, " +
                "begin_date INTEGER, " +
                "total INTEGER default 1, " +
                "avaiable default 1, " +
                "pass_code Text, " +
                "use_date INTEGER default -1, " +
                "duration INTEGER default 0, " +
                "duration_type TEXT, " +
                "live_begin INTEGER default -1"  + ", " +
                "received INTEGER default -1"  + ");")




        // numcard and numonline are plain integer counts with no default, so rows inserted without
        // them read back null.
        db.execSQL("CREATE TABLE categories(" +
                "cat_id TEXT NOT NULL PRIMARY KEY," +
                "name TEXT," +
                "name_th TEXT, " +
                "numcard INTEGER, " +
                "numonline INTEGER"    +
                ")")

        // cards_online is keyed by _id. publish defaults to 'N', and every BOOLEAN flag defaults
        // to 0 except need_verify, which has no default and reads back null when omitted.
        db.execSQL("CREATE TABLE cards_online(" +
                "_id TEXT NOT NULL PRIMARY KEY," +
                "name TEXT," +
                "price TEXT," +
                "merchant TEXT," +
                "image TEXT," +
                "category TEXT," +
                "benefits TEXT," +
                "cat_id TEXT," +
                "code TEXT," +
                "created INTEGER," +
                "description TEXT," +
                "expired INTEGER," +
                "greeting_msg TEXT," +
                "merchant_name TEXT," +
                "merchant_tel TEXT," +
                "merchant_url TEXT," +
                "mid TEXT," +
                "need_verify BOOLEAN," +
                "period INTEGER," +
                "status TEXT," +
                "subscribed INTEGER,"+
                "has_shop BOOLEAN DEFAULT 0," +
                "has_shop_buy BOOLEAN DEFAULT 0," +
                "updated INTEGER,"+
                "has_helpdesk BOOLEAN DEFAULT 0," +
                "verify_code TEXT," +
                "ordering INTEGER DEFAULT 0," +
                "referer_code TEXT," +
                "treferer_code TEXT,"+
                "plastic_code TEXT," +
                "tplastic_code TEXT," +
                "plastic_card_img TEXT,"+
                "plastic_card_back_img TEXT," +
                "level TEXT," +
                "level_id TEXT,"+
                "branch TEXT," +
                "ffull BOOLEAN DEFAULT 0," +
                "self_subscribe BOOLEAN DEFAULT 0," +
                "ooi_id TEXT," +
                "tags TEXT," +
                "img_updated TEXT," +
                "publish TEXT DEFAULT 'N'," +
                "statusonline TEXT"    +
                ");")






        // AUTOINCREMENT makes each new _id larger than any id ever used in this table, even after
        // rows are deleted, so ids are never reused; SQLite tracks the highest one in
        // sqlite_sequence.
        db.execSQL("CREATE TABLE tmp_image(" +
                "_id INTEGER  PRIMARY KEY AUTOINCREMENT, " +
                "img BLOB" +
                ");")

        // _id INTEGER PRIMARY KEY is an alias of the rowid, so an insert that leaves _id out
        // normally gets one more than the current largest, e.g. 8 after 7. mdelete defaults to 0.
        db.execSQL("CREATE TABLE comment_feed(" +
                "_id INTEGER NOT NULL PRIMARY KEY," +
                "created INTEGER," +
                "comment TEXT," +
                "name TEXT," +
                "image TEXT, " +
                "feed_id TEXT, " +
                "uid TEXT,"+
                "mdelete BOOLEAN default 0"  +
                ");")

        // The same statement text is reused by the last line of onUpgrade, so the news layout is
        // defined in one place.
        db.execSQL(CREATE_NEWS)

        // cards_msg has no primary key or unique column, so nothing in the table rejects a second
        // row with the same card_id and msg_id.
        db.execSQL("CREATE TABLE cards_msg(" +
                "card_id TEXT ," +
                "msg_id TEXT, " +
                "msg TEXT, " +
                "timestamp INTEGER, " +
                "image TEXT, "+
                "usertype TEXT, " +
                "username TEXT, " +
                "status TEXT" +
                ");")

    }

    /**
     * SQLiteOpenHelper calls this inside one transaction when the file's version is below 66, and
     * records the new version only if it returns normally. An exception from any execSQL outside
     * the try below therefore undoes every step, and the whole run repeats on the next open. The
     * ContextUtils calls, account removal and logout are not rolled back. Because each block tests
     * <=, a file at version 60 runs the blocks for 60, 62, 63, 64 and 65, then the news step.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {




        // ALTER TABLE ADD COLUMN appends at the end of the table and fills existing rows with the
        // DEFAULT. Columns in an upgraded file can therefore sit in a different order from a fresh
        // onCreate; only the column names line up between the two.
        if (oldVersion <= 23) {
            db!!.execSQL("ALTER TABLE  cards_online ADD COLUMN ordering INTEGER Default 0;")
        }
        if (oldVersion <= 24) {
            db!!.execSQL("ALTER TABLE  card ADD COLUMN ooi_id TEXT;")
            db!!.execSQL("ALTER TABLE  card ADD COLUMN tags TEXT;")
        }
        if (oldVersion <= 25) {
            db!!.execSQL("ALTER TABLE  card ADD COLUMN has_point BOOLEAN DEFAULT 0;")
        }
        if (oldVersion <= 26) {
            db!!.execSQL("ALTER TABLE  card ADD COLUMN has_offlinepoint BOOLEAN DEFAULT 0;")
        }
        if (oldVersion <= 27) {
            db!!.execSQL("ALTER TABLE feeds  ADD COLUMN liked BOOLEAN DEFAULT 0;")
            db!!.execSQL("ALTER TABLE feeds  ADD COLUMN commented BOOLEAN DEFAULT 0;")
            db!!.execSQL("ALTER TABLE feeds  ADD COLUMN like_count INTEGER DEFAULT 0;")
            db!!.execSQL("ALTER TABLE feeds  ADD COLUMN comment_count INTEGER DEFAULT 0;")

        }

        if (oldVersion <= 28) {
            db!!.execSQL("ALTER TABLE feeds  ADD COLUMN mliked INTEGER DEFAULT 0;")

        }
        // Creates comment_feed with five columns; the blocks for 30, 48 and 49 then add feed_id,
        // uid and mdelete, giving the eight columns onCreate declares.
        if(oldVersion <= 29){
            db!!.execSQL("CREATE TABLE comment_feed(" +
                    "_id INTEGER NOT NULL PRIMARY KEY," +
                    "created INTEGER," +
                    "comment TEXT," +
                    "name TEXT," +
                    "image TEXT" +
                    ");")

        }
        if (oldVersion <= 30) {
            db!!.execSQL("ALTER TABLE comment_feed ADD COLUMN feed_id TEXT;")

        }

        if (oldVersion <= 31) {
            db!!.execSQL("ALTER TABLE  card ADD COLUMN has_commentpost BOOLEAN DEFAULT 0;")
            // This call is outside the database, so it stays in effect even if a later statement
            // fails and the transaction rolls back, and it runs again on the retry.
            ContextUtils.setNewSync(context, true)
        }
        if (oldVersion <= 32) {
            db!!.execSQL("ALTER TABLE  card ADD COLUMN nears INTEGER DEFAULT 0;")
        }
        if (oldVersion <= 33) {
            db!!.execSQL("ALTER TABLE  card ADD COLUMN type_coupon INTEGER DEFAULT 0;")
            db!!.execSQL("ALTER TABLE  card ADD COLUMN type_point INTEGER DEFAULT 0;")
            ContextUtils.setNewSync(context, true)
        }
        if (oldVersion <= 34) {
            db!!.execSQL("ALTER TABLE  card ADD COLUMN noti INTEGER DEFAULT 0;")
            ContextUtils.setNewSync(context, true)
        }

        if (oldVersion <= 35) {
            db!!.execSQL("ALTER TABLE  card ADD COLUMN mnoti INTEGER DEFAULT 0;")
            ContextUtils.setNewSync(context, true)
        }
        if (oldVersion <= 36) {
            db!!.execSQL("ALTER TABLE  card ADD COLUMN hide INTEGER DEFAULT 0;")
            db!!.execSQL("ALTER TABLE  card ADD COLUMN mhide INTEGER DEFAULT 0;")
            ContextUtils.setNewSync(context, true)
        }
        // These feedscoupon columns get the same defaults as in onCreate, so coupons already
        // stored read limit_no 0, limited 0 and useflag 127.
        if (oldVersion <= 37) {
            db!!.execSQL("ALTER TABLE  feedscoupon ADD COLUMN limit_no INTEGER DEFAULT 0;")
            db!!.execSQL("ALTER TABLE  feedscoupon ADD COLUMN limited BOOLEAN DEFAULT 0;")
        }
        if (oldVersion <= 38) {
            db!!.execSQL("ALTER TABLE  feedscoupon ADD COLUMN useflag INTEGER DEFAULT 127;")
        }
        // Removes every account whose type is named by R.string.account_type and ends the Facebook
        // login session, signing out users who upgrade from 39 or older. removeAccount gets no
        // callback or handler, so the removals finish asynchronously and their results are not
        // checked. None of this touches db or is undone by a rollback.
        if (oldVersion <= 39) {
            val am = AccountManager.get(context)
            val accounts = am.getAccountsByType(context.resources.getString(R.string.account_type))
            for (i in accounts.indices){
                am.removeAccount(accounts[i] , null , null)
            }
            LoginManager.getInstance().logOut()


        }

        // Cards already stored get sscreated 0 here. A card inserted later without the column
        // reads back null, because onCreate gives the column no default.
        if (oldVersion <= 40) {
            db!!.execSQL("ALTER TABLE  card ADD COLUMN sscreated INTEGER DEFAULT 0;")
            ContextUtils.setNewSync(context, true)
        }
        if (oldVersion <= 41) {
            db!!.execSQL("ALTER TABLE  feedscoupon ADD COLUMN begin_date INTEGER DEFAULT 0;")
            ContextUtils.setNewSync(context, true)
        }
        if (oldVersion <= 42) {
            db!!.execSQL("ALTER TABLE  card ADD COLUMN has_self_redeem BOOLEAN DEFAULT 0;")
            ContextUtils.setNewSync(context, true)
        }

        // The four code columns are TEXT with no default, so cards_online rows already stored read
        // null for them.
        if (oldVersion <= 43) {
            db!!.execSQL("ALTER TABLE  cards_online ADD COLUMN referer_code TEXT;")
            db!!.execSQL("ALTER TABLE  cards_online ADD COLUMN treferer_code TEXT;")
            db!!.execSQL("ALTER TABLE  cards_online ADD COLUMN plastic_code TEXT;")
            db!!.execSQL("ALTER TABLE  cards_online ADD COLUMN tplastic_code TEXT;")
            }
        if (oldVersion <= 44) {
            db!!.execSQL("ALTER TABLE  card ADD COLUMN has_referer BOOLEAN DEFAULT 0;")
            db!!.execSQL("ALTER TABLE  card ADD COLUMN has_plastic BOOLEAN DEFAULT 0;")
            ContextUtils.setNewSync(context, true)

        }
        if (oldVersion <= 45) {
            db!!.execSQL("ALTER TABLE  cards_online ADD COLUMN plastic_card_img TEXT;")

        }
        if (oldVersion <= 46) {
            db!!.execSQL("ALTER TABLE  cards_online ADD COLUMN level TEXT;")
            db!!.execSQL("ALTER TABLE  cards_online ADD COLUMN level_id TEXT;")

        }
        if (oldVersion <= 47) {
            db!!.execSQL("ALTER TABLE  card  ADD COLUMN level_id TEXT;")
            db!!.execSQL("ALTER TABLE  card  ADD COLUMN img_update TEXT;")
            ContextUtils.setNewSync(context, true)
        }

        if (oldVersion <= 48) {
            db!!.execSQL("ALTER TABLE comment_feed  ADD COLUMN uid TEXT;")
        }

        if (oldVersion <= 49) {
            db!!.execSQL("ALTER TABLE comment_feed  ADD COLUMN mdelete BOOLEAN DEFAULT 0;")
        }

        if (oldVersion <= 50) {
            db!!.execSQL("ALTER TABLE cards_online  ADD COLUMN self_subscribe BOOLEAN DEFAULT 0;")
        }

        if (oldVersion <= 51) {
            db!!.execSQL("ALTER TABLE  cards_online ADD COLUMN plastic_card_back_img TEXT;")

        }

        // No block is keyed on 52 or 54. A file at 52 therefore starts with this block, and one at
        // 54 starts with the 55 block.
        if (oldVersion <= 53) {
            db!!.execSQL("ALTER TABLE  cards_online ADD COLUMN branch TEXT;")
            db!!.execSQL("ALTER TABLE  card ADD COLUMN branch TEXT;")

        }

        if (oldVersion <= 55) {
            db!!.execSQL("ALTER TABLE  card ADD COLUMN has_credits BOOLEAN DEFAULT 0;")
            ContextUtils.setNewSync(context, true)

        }
        // avaiable is added here as INTEGER default 1, so coupons already stored read total 1 and
        // avaiable 1.
        if (oldVersion <= 56) {
            db!!.execSQL("ALTER TABLE feedscoupon  ADD COLUMN total INTEGER DEFAULT 1;")
            db!!.execSQL("ALTER TABLE feedscoupon  ADD COLUMN avaiable INTEGER DEFAULT 1;")

        }
        if (oldVersion <= 57) {
            db!!.execSQL("ALTER TABLE feedscoupon  ADD COLUMN updated INTEGER DEFAULT 1;")

        }
        if (oldVersion <= 58) {
            db!!.execSQL("ALTER TABLE  card ADD COLUMN has_shop BOOLEAN DEFAULT 0;")
            db!!.execSQL("ALTER TABLE  cards_online ADD COLUMN has_shop BOOLEAN DEFAULT 0;")
            ContextUtils.setNewSync(context, true)
        }
        if (oldVersion <= 59) {
            db!!.execSQL("ALTER TABLE  card ADD COLUMN has_shop_buy BOOLEAN DEFAULT 0;")
            db!!.execSQL("ALTER TABLE  cards_online ADD COLUMN has_shop_buy BOOLEAN DEFAULT 0;")
            ContextUtils.setNewSync(context, true)
        }
        if (oldVersion <= 60) {
            db!!.execSQL("ALTER TABLE  card ADD COLUMN menu_config STRING ;")
            ContextUtils.setNewSync(context, true)
        }
        // Both unread_app counters start at 0 for cards already stored, matching the defaults in
        // onCreate.
        if (oldVersion <= 62) {
            db!!.execSQL("ALTER TABLE  card ADD COLUMN unread_app_feeds INTEGER DEFAULT 0;")
            db!!.execSQL("ALTER TABLE  card ADD COLUMN unread_app_helpdesk INTEGER DEFAULT 0;")
        }
        // Adds the newer coupon columns to feedscoupon and creates the valid and invalid tables
        // with the same list. received is left out because the next block adds it to all three
        // tables.
        if (oldVersion <= 63) {
            db!!.execSQL("ALTER TABLE  feedscoupon ADD COLUMN pass_code TEXT;")
            db!!.execSQL("ALTER TABLE  feedscoupon ADD COLUMN use_date INTEGER default -1;")
            db!!.execSQL("ALTER TABLE  feedscoupon ADD COLUMN duration INTEGER default 0;")
            db!!.execSQL("ALTER TABLE  feedscoupon ADD COLUMN duration_type TEXT ;")
            db!!.execSQL("ALTER TABLE  feedscoupon ADD COLUMN live_begin INTEGER default -1;")
            db!!.execSQL("CREATE TABLE feedscoupon_valid(" +
                    "feed_id TEXT NOT NULL PRIMARY KEY, " +
                    "card_id TEXT, " +
                    "detail TEXT," +
                    "expired INTEGER, " +
                    "created INTEGER," +
                    "updated INTEGER, " +
                    "image TEXT," +
                    "source_id TEXT, " +
                    "link TEXT," +
                    "pin INTEGER," +
                    "image_url TEXT, " +
                    "status TEXT, " +
                    "type TEXT," +
                    "readed INTEGER," +
                    "used INTEGER DEFAULT 0, " +
                    "limit_no  INTEGER default 0," +
                    "limited BOOLEAN DEFAULT 0," +
                    "useflag INTEGER default 127, " +
                    "begin_date INTEGER, " +
                    "total INTEGER default 1, " +
                    "avaiable default 1, " +
                    "pass_code Text, " +
                    "use_date INTEGER default -1, " +
                    "duration INTEGER default 0, " +
                    "duration_type TEXT, " +
                    "live_begin INTEGER default -1"  +    ");")

            db!!.execSQL("CREATE TABLE feedscoupon_invalid(" +
                    "feed_id TEXT NOT NULL PRIMARY KEY, " +
                    "card_id TEXT, " +
                    "detail TEXT," +
                    "expired INTEGER, " +
                    "created INTEGER," +
                    "updated INTEGER, " +
                    "image TEXT," +
                    "source_id TEXT, " +
                    "link TEXT," +
                    "pin INTEGER," +
                    "image_url TEXT, " +
                    "status TEXT, " +
                    "type TEXT," +
                    "readed INTEGER," +
                    "used INTEGER DEFAULT 0, " +
                    "limit_no  INTEGER default 0," +
                    "limited BOOLEAN DEFAULT 0," +
                    "useflag INTEGER default 127, " +
                    "begin_date INTEGER, " +
                    "total INTEGER default 1, " +
                    "avaiable default 1, " +
                    "pass_code Text, " +
                    "use_date INTEGER default -1, " +
                    "duration INTEGER default 0, " +
                    "duration_type TEXT, " +
                    "live_begin INTEGER default -1"  +    ");")


        }
        // An exception from any of these three statements skips the rest of this try and is
        // swallowed. The upgrade then carries on and commits with whichever tables already got the
        // column.
        if(oldVersion<= 64){
            try {
                db!!.execSQL("ALTER TABLE  feedscoupon ADD COLUMN received INTEGER default -1;")
                db!!.execSQL("ALTER TABLE  feedscoupon_valid ADD COLUMN received INTEGER default -1;")
                db!!.execSQL("ALTER TABLE  feedscoupon_invalid ADD COLUMN received INTEGER default -1;")
            }catch (ex : Exception){
                // failures here are ignored
            }
        }
        // A file at version 65 runs only this block and the news step.
        if(oldVersion<= 65){
            db!!.execSQL("ALTER TABLE  cards_online ADD COLUMN ffull Boolean default 0;")

        }
        // news was only ever created by onCreate; IF NOT EXISTS leaves files that have it alone
        db!!.execSQL(CREATE_NEWS.replaceFirst("CREATE TABLE", "CREATE TABLE IF NOT EXISTS"))
    }

}
