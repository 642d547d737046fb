/*
 * Static helpers for an Android app. They read and write keys in the default SharedPreferences
 * (username, token, consent, sync flags, per-id search history, coordinates) and in a separate
 * "debugconfig" file. They also format numbers, currency and Unix-second timestamps for the device
 * locale, build a cached Retrofit client, and show dialogs, toasts, snackbars and notifications.
 * Saving an image runs saveBitmapToGallery, then showSavedImageNotification, then
 * showNotification, which titles the notification through getCardName and the CardProvider content
 * URIs. The only mutable static state is the cached Retrofit client; every other setting persists
 * in preferences and is written with commit.
 */
package app.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.ImageDecoder;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.PixelCopy;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.facebook.login.LoginManager;
import com.google.android.material.snackbar.Snackbar;
import com.synera.cards.client.R;
import com.synera.cards.client.WebActivity;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.receiver.PaymentReceiver;

import app.config.ApiConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.Date;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Currency;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class ContextUtils {

    /**
     * Returns the first locale of the current resource configuration, the same value that
     * getLocale returns.
     */
    public static Locale getPrimaryLocale(Context ctx) {
        return ctx.getResources().getConfiguration().getLocales().get(0);
    }

    public static double getLongitude(Context ctx) {
        // The double is stored as its raw long bits under "lon". When the key is absent, the
        // default bits decode back to 999.0, a value outside the valid −180..180 longitude range.
        return Double.longBitsToDouble(PreferenceManager.getDefaultSharedPreferences(ctx).getLong("lon", Double.doubleToLongBits(999)));
    }

    /**
     * Resolves a display name for a card id and returns "" when none is found or the id is null.
     * An id without the "OL" prefix gets it prepended, so "123" is looked up as "OL123". CARDS_URI
     * is tried first by card_id, then CARDS_ONLINE_URI by _id. Only the first row of each query is
     * read.
     */
    private static String getCardName(Context ctx, String id) {
        if (id == null)
            return "";
        if (!id.startsWith("OL"))
            id = "OL" + id; //hard code
        String name = "";

        String cardId = getCardId(ctx);
        Log.d("devlog current id", cardId + ";");

        // In shop debug mode, only the stored card id may be named. With no stored id (null),
        // every lookup returns "" here without touching the provider.
        if (isShopDebug(ctx) && (cardId == null || !cardId.contentEquals(id)))
            return name;

        Cursor cursor = ctx.getContentResolver().query(CardProvider.CARDS_URI, new String[]{"name"},
                "card_id like ? ", new String[]{id}, null);
        // A null cursor means the provider query failed; it is then treated like an empty result,
        // and the fallback query below still runs.
        if (cursor != null) {
            if (cursor.moveToFirst())
                name = cursor.getString(0);
            cursor.close();
        }
        // A NULL column value or an empty name both trigger the second lookup against the online
        // table.
        if (name == null || name.isEmpty()) {
            cursor = ctx.getContentResolver().query(CardProvider.CARDS_ONLINE_URI, new String[]{"name"},
                    "_id like ? ", new String[]{id}, null);
            if (cursor != null) {
                if (cursor.moveToFirst())
                    name = cursor.getString(0);
                cursor.close();
            }
        }
        return name;
    }

    /**
     * Returns the per-id history written by addSearchHistory, in the set's iteration order, which
     * need not match the order items were added. A missing key gives an empty array, never null.
     */
    public static String[] getSearchHistory(Context c, String id) {
        Set<String> history = PreferenceManager.getDefaultSharedPreferences(c).getStringSet("search_history_" + id, null);
        if (history != null) {
            return history.toArray(new String[0]);
        } else {
            return new String[0];
        }
    }

    /**
     * Cached Retrofit instance shared by every getClient caller; it is replaced whenever
     * ApiConfig.BASE_URL no longer matches its base URL.
     */
    private static retrofit2.Retrofit client;

    /**
     * Built on first use against ApiConfig.BASE_URL, then reused while that base stays the same.
     */
    public static retrofit2.Retrofit getClient() {
        // The check compares the string form of the client's base URL with the current constant.
        // Each rebuild creates a fresh OkHttpClient with default settings.
        if (client == null || !client.baseUrl().toString().equals(ApiConfig.BASE_URL)) {
            okhttp3.OkHttpClient.Builder httpclientBuilder = new okhttp3.OkHttpClient.Builder();
            retrofit2.Retrofit.Builder sb = new retrofit2.Retrofit.Builder();
            sb.baseUrl(ApiConfig.BASE_URL);
            // Gson converts request and response bodies to and from JSON for the service
            // interfaces built from this client.
            sb.addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create());
            sb.client(httpclientBuilder.build());
            // Callbacks on the main thread, as Retrofit does by itself on a device.
            sb.callbackExecutor(new Handler(Looper.getMainLooper())::post);
            client = sb.build();
        }
        return client;
    }

    public static String getStringRes(Context ctx, int id) {
        return ctx.getResources().getString(id);
    }

    /**
     * Loads the drawable and tints it with the app's accent color, so each icon passed in shows in
     * that color.
     */
    public static Drawable getTintedDrawable(Resources resources, @DrawableRes int drawableRes) {
        Drawable drawable = ResourcesCompat.getDrawable(resources, drawableRes, null);
        DrawableCompat.setTint(drawable, resources.getColor(R.color.accent));
        return drawable;
    }

    /**
     * The username comes from the "username" preference when set; otherwise it is the name of the
     * first account of the app's account type, or "" if there is none.
     */
    public static String getUsername(Context ctx) {
        AccountManager am = AccountManager.get(ctx);
        Account[] accounts = am.getAccountsByType(ctx.getResources().getString(R.string.account_type));

        String username = "";
        if (accounts != null && accounts.length > 0)
            username = accounts[0].name;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        // The stored preference wins over the account name. Because setUsername URL-decodes before
        // storing, this value is already decoded.
        username = settings.getString("username", username);
        return username;
    }

    /**
     * Joins with commas and no spaces, so {"a","b","c"} gives "a,b,c". A single element has no
     * comma, an empty array gives "", and a null array throws NullPointerException on length.
     */
    public static String joinStrings(String[] strings) {
        StringBuilder str = new StringBuilder();
        for (int i = 0; i < strings.length; i++) {
            str.append(i == strings.length - 1 ? strings[i] : strings[i] + ",");
        }
        return str.toString();
    }

    /**
     * Defaults to true when the flag was never written, so a fresh install counts as consent
     * complete until setConsentComplete stores false.
     */
    public static Boolean getConsentComplete(Context ctx) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        return settings.getBoolean("consentComplete", true);
    }

    // Returns -1 when not connected, 2 for mobile, 1 for wifi (wifi wins if both are connected).
    public static int getNetworkType(Context ctx) {
        // Stays -1 if neither network is connected or if any exception is thrown, for example when
        // the connectivity service is unavailable.
        int type = -1;
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED)
                type = 2;
            // Wifi is checked after mobile so it overwrites the earlier value: with both
            // connected, the result is 1.
            ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED)
                type = 1;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return type;
    }

    /**
     * Reads from the "debugconfig" file, not the default preferences; getAppId and getBaseUrl use
     * the same file. The flag defaults to false.
     */
    public static boolean isShopDebug(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("debugconfig", Context.MODE_PRIVATE);
        return sp.getBoolean("debugisshop", false);
    }

    /**
     * Formats with the locale's grouping, so 12345 becomes "12,345" in an English locale. The
     * two-digit fraction limit has no effect on an int.
     */
    public static String formatNumber(Context ctx, int times) {
        NumberFormat nf = NumberFormat.getNumberInstance(getLocale(ctx));
        nf.setMaximumFractionDigits(2);
        return nf.format(times);
    }

    /**
     * At most two fraction digits, rounded with NumberFormat's default half-even mode, so 3.14159
     * gives "3.14" and 2.5 gives "2.5".
     */
    public static String formatDecimal(Context ctx, Double times) {
        NumberFormat nf = NumberFormat.getNumberInstance(getLocale(ctx));
        nf.setMaximumFractionDigits(2);
        return nf.format(times);
    }

    /**
     * A null path or a missing file is ignored. The boolean result of delete is not checked.
     */
    public static void deleteFile(String path) {
        if (path != null) {
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Writes the bitmap as a quality-100 JPEG and registers it in MediaStore. On Android Q and
     * later, a row with RELATIVE_PATH Pictures/Loga is inserted first and then filled through its
     * output stream. On older versions, a temp file is written under external storage "Loga" and a
     * row pointing at it is inserted. Returns the row's uri, or null when no row was created.
     */
    public static Uri saveBitmapToGallery(Context ctx, Bitmap bmp, String imageSavedMsg, String id, String title, View v) {
        Uri uri = null;
        OutputStream os;

        try {

            byte[] data = null;
            File file = null;

            String path = "";
            // RELATIVE_PATH is resolved by MediaStore relative to shared storage, so the image
            // lands in Pictures/Loga without any direct file access.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                path = Environment.DIRECTORY_PICTURES + File.separator + "Loga";
            } else {
                File albumDir = android.os.Environment.getExternalStorageDirectory();
                if (albumDir != null) {
                    albumDir = new File(albumDir, "Loga");
                    if (!albumDir.exists()) {
                        albumDir.mkdirs();
                    }
                }

                File root = android.os.Environment.getExternalStorageDirectory();
                albumDir = new File(root, "Loga");
                if (!albumDir.exists()) {
                    albumDir.mkdir();
                }
                // createTempFile inserts random digits between prefix and suffix, giving a unique
                // name such as LDC<digits>.jpg in the album directory.
                file = File.createTempFile("LDC", ".jpg", albumDir);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // The JPEG bytes are kept in memory so their length can fill the SIZE column
                // below.
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                data = bytes.toByteArray();

                FileOutputStream fos = new FileOutputStream(file);
                try {
                    fos.write(data);
                    fos.flush();
                } finally {
                    fos.close();
                }
            }

            // The capacity of 7 matches the seven columns filled on the pre-Q branch.
            ContentValues values = new ContentValues(7);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The display name is built from the current epoch milliseconds, so two saves in
                // the same millisecond get the same display name.
                values.put(MediaStore.Images.Media.DISPLAY_NAME, "LDC" + System.currentTimeMillis() + ".jpg");
                values.put(MediaStore.Images.Media.TITLE, title);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                values.put(MediaStore.Images.Media.RELATIVE_PATH, path);
            } else {
                // Before Q, the title is the card name looked up from id, not the title argument;
                // on Q and later, the argument is used directly.
                values.put(MediaStore.MediaColumns.TITLE, getCardName(ctx, id));
                values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
                values.put(MediaStore.Images.Media.SIZE, data.length);
                values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis());
                values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
            }

            // Before Q, this row describes the file already written; on Q and later, the row is
            // still empty and is filled next.
            uri = ctx.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            // A null insert result on Q throws an IOException, which the catch below turns into a
            // null return. A failure after the insert still returns the inserted uri, without a
            // notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (uri == null) {
                    throw new IOException("Failed to create new MediaStore record.");
                }
                os = ctx.getContentResolver().openOutputStream(uri);
                if (os == null) {
                    throw new IOException("Failed to get output stream.");
                }
                try {
                    if (!bmp.compress(Bitmap.CompressFormat.JPEG, 100, os)) {
                        throw new IOException("Failed to save bitmap.");
                    }
                } finally {
                    // Closing in finally releases the MediaStore stream even when compress fails.
                    os.close();
                }
            }
            // A null uri from the pre-Q insert skips both the notification and the snackbar.
            if (uri != null) {
                showSavedImageNotification(ctx, uri, id, title);
                // The snackbar needs an Activity context and an anchor view. Its "Show" action
                // opens the saved image with ACTION_VIEW.
                if (ctx instanceof Activity && v != null) {

                    // Effectively-final copy so the anonymous listener can capture the uri.
                    Uri finalUri = uri;
                    Snackbar.make(v, imageSavedMsg, Snackbar.LENGTH_LONG).setAction("Show", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setDataAndType(finalUri, "image/*");
                            ctx.startActivity(intent);
                        }
                    }).show();
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return uri;
    }

    /**
     * Renders a view offscreen at its own unconstrained size and hands the bitmap to
     * saveBitmapToGallery, with snackbarView used as the snackbar anchor.
     */
    public static void captureViewToGallery(Context ctx, View snackbarView, View view, String imageSavedMsg, String id, String title) {

        // Measuring with UNSPECIFIED in both directions lets the view report its full desired size
        // instead of a size bounded by a parent.
        view.measure(View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED,
                View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED));

        Log.d("devlog measure", view.getMeasuredHeight() + ";" + view.getMeasuredWidth());
        // Layout gives the view its measured size, so getWidth and getHeight below are non-zero.
        // Bitmap.createBitmap throws IllegalArgumentException for a zero width or height.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        view.draw(canvas);
        saveBitmapToGallery(ctx, bmp, imageSavedMsg, id, title, snackbarView);
    }

    /**
     * Forwards to showNotification with an empty title and no picture style. Because shop is
     * passed as the id, the title is then replaced by the card name.
     */
    public static void showShopNotification(Context ctx, String shop, String msg, Intent intent) {
        Bitmap icon = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_launcher_white);
        ContextUtils.showNotification(ctx, shop, msg, "", intent, null);
    }

    /**
     * Posts a notification on the "my_channel_01" channel. When shop is non-empty, the title is
     * replaced by getCardName(shop), even if that lookup returns "". The intent, when given, opens
     * on touch through a TaskStackBuilder stack.
     */
    public static void showNotification(Context ctx, final String shop, String msg, String title, Intent intent, NotificationCompat.BigPictureStyle bip) {
        if (shop != null && !shop.isEmpty()) {
            title = getCardName(ctx, shop);
        }
        Log.d("devlog noti title", title + ":" + shop);

        // Ids fall in 0..9999: a clock ending in ...12345 gives 2345. Two notifications whose
        // times differ by a multiple of 10000 ms get the same id, and the later one replaces the
        // earlier.
        final int notificationId = (int) (System.currentTimeMillis() % 10000L);
        final NotificationManager notificationManager =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        // A null intent leaves the stack empty; the notification then opens nothing when touched.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);
// Adds the intent that starts the Activity to the top of the stack
        if (intent != null)
            stackBuilder.addNextIntent(intent);


        // The channel is recreated on every call. For an existing channel id, Android only updates
        // its name and description; importance, lights and vibration keep the values from the
        // first creation.
        String channelId = "my_channel_01";
        CharSequence name = "Cards Notification";
        String description = "Cards Notification";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
        mChannel.setDescription(description);
        mChannel.enableLights(true);
        mChannel.setLightColor(Color.RED);
        mChannel.enableVibration(true);
        mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
// Register the channel with the system
        notificationManager.createNotificationChannel(mChannel);


        // The notification id doubles as the request code, so notifications with different ids
        // keep separate PendingIntents. FLAG_UPDATE_CURRENT refreshes the extras when an id
        // repeats.
        PendingIntent resultPendingIntent = intent == null ? null :
                stackBuilder.getPendingIntent(
                        notificationId,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );


        // On Android 8 and later, the channel settings govern sound, lights and vibration; the
        // matching builder calls take effect only on older versions.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, channelId)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));


// Set the icon, scrolling text and timestamp

        builder.setSmallIcon(R.drawable.ic_launcher_white)
                .setTicker(title)
                .setWhen(0)
                .setAutoCancel(true)
                .setContentTitle(title).setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(msg))
                .setColor(ctx.getResources().getColor(R.color.accent))
                .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400})
                .setLights(Color.RED, 1000, 500)
                .setContentText(msg);

// Set the pending intent to be initiated when the user touches the notification

        builder.setContentIntent(resultPendingIntent);
        if (title != null)
            builder.setContentTitle(title);

        // A picture style from the caller replaces the BigTextStyle set above.
        if (bip != null)
            builder.setStyle(bip);

        // With a shop, the builder, id and manager are handed to NotificationIconLoader on the
        // main thread, and this method does not call notify itself. Without a shop, the
        // notification is posted directly.
        if (shop != null && !shop.isEmpty()) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new NotificationIconLoader(ctx, shop, notificationId, notificationManager, builder));
        } else
            notificationManager.notify(notificationId, builder.build());
    }

    public static void setConsentComplete(Context ctx, Boolean b) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        editor.putBoolean("consentComplete", b);
        // commit writes synchronously on the calling thread, so a later read sees the new value.
        // Its boolean result is ignored here and in the setters below.
        editor.commit();
    }

    /**
     * Stores k as given under "lastsync"; no unit conversion happens here.
     */
    public static void setLastSync(long k, Context ctx) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        editor.putLong("lastsync", k);
        editor.commit();
    }

    public static void setNewSync(Context ctx, boolean b) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        editor.putBoolean("newsync", b);
        editor.commit();
    }

    /**
     * Schedules an RTC_WAKEUP broadcast to PaymentReceiver 30 seconds from now, with the extra
     * "cancel" set to true. Request code 0 and the same component give an equal PendingIntent each
     * call, so calling again replaces the pending alarm rather than adding another.
     */
    public static void cancelPaymentAlarm(Context ctx) {
        AlarmManager alarmMgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        Intent cancelIntent = new Intent(ctx, PaymentReceiver.class);
        cancelIntent.putExtra("cancel", true);
        PendingIntent cancelIntentPending = PendingIntent.getBroadcast(ctx, 0, cancelIntent, PendingIntent.FLAG_IMMUTABLE);
        alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 30 * 1000L, cancelIntentPending);
    }

    public static void setShouldRenewFcm(Context c, boolean b) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(c).edit();
        editor.putBoolean("shouldRenewFcm", b);
        editor.commit();
    }

    /**
     * Writes the same "successregister" key as setFcmRegistered and has the same effect as
     * setFcmRegistered(ctx, true).
     */
    public static void setSuccessRegister(Context ctx) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        editor.putBoolean("successregister", true);
        editor.commit();
    }

    /** Marks whether the push token is registered with the server ("successregister"). */
    public static void setFcmRegistered(Context ctx, boolean registered) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        editor.putBoolean("successregister", registered);
        editor.commit();
    }

    public static void setToken(Context c, String token) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(c).edit();
        editor.putString("token", token);
        editor.commit();
    }

    /**
     * Adds item to the history of the given id, kept under "search_history_" + id. An item already
     * present is not added again and causes no write, so adding the same item twice stores one
     * entry.
     */
    public static void addSearchHistory(Context c, String id, String item) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        Set<String> histories = sp.getStringSet("search_history_" + id, null);
        if (histories == null)
            histories = new HashSet<>();
        else
            histories = new HashSet<>(histories); // the set returned by getStringSet must not be modified
        // The membership test is exact and case-sensitive, so "Shoe" and "shoe" are stored as
        // separate entries.
        if (!histories.contains(item)) {
            histories.add(item);
            SharedPreferences.Editor editor = sp.edit();
            editor.putStringSet("search_history_" + id, histories);
            editor.commit();
        }
    }

    public static void setUsername(Context ctx, String username) {
        try {
            // URL decoding turns "a%20b" and "a+b" into "a b". UTF-8 is always supported, so the
            // catch cannot run. A malformed escape such as a trailing "%" throws
            // IllegalArgumentException, which is not caught.
            username = URLDecoder.decode(username, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        editor.putString("username", username);
        editor.commit();
    }

    /**
     * Sends an implicit broadcast carrying the account_authority category. Only receivers whose
     * filter lists that category and the given action match it.
     */
    public static void sendAction(Context ctx, String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(ctx.getString(R.string.account_authority));
        ctx.sendBroadcast(intent);
    }

    /**
     * Copies the on-screen pixels of the WebView into a bitmap of the same size.
     * getLocationInWindow gives the view's rectangle in window coordinates. PixelCopy fills the
     * bitmap asynchronously and calls PixelCopyListener on the main looper together with url and
     * path. A WebView of zero width or height makes createBitmap throw.
     */
    public static void captureWebView(WebActivity ctx, Window window, WebView mWebView, String url, String path) {
        Bitmap bitmap = Bitmap.createBitmap(mWebView.getWidth(),
                mWebView.getHeight(), Bitmap.Config.ARGB_8888);
        int[] loc = new int[2];
        mWebView.getLocationInWindow(loc);
        Rect rect = new Rect(loc[0], loc[1], loc[0] + mWebView.getWidth(), loc[1] + mWebView.getHeight());
        PixelCopy.OnPixelCopyFinishedListener listener = new PixelCopyListener(ctx, bitmap, url, path);
        PixelCopy.request(window, rect, bitmap, listener, new Handler(Looper.getMainLooper()));
    }

    /**
     * Same broadcast as sendAction with the text attached as the "msg" extra.
     */
    public static void sendActionWithMessage(Context ctx, String action, String msg) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra("msg", msg);
        intent.addCategory(ctx.getString(R.string.account_authority));
        Log.d("devlog send action", action + ";" + ctx.getString(R.string.account_authority));
        ctx.sendBroadcast(intent);
    }

    /**
     * Returns only the language code of the first configured locale, for example "en".
     */
    public static String getLanguage2(Context ctx) {
        return ctx.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }

    public static Locale getLocale(Context ctx) {
        return ctx.getResources().getConfiguration().getLocales().get(0);
    }

    public static String getRelativeTime(int tm, Locale locale) {
        Long now = System.currentTimeMillis();
        // Multiplying by a long literal keeps the arithmetic in long, so large second counts do
        // not overflow int; 90 s becomes 90000 ms.
        long timestampMilliseconds = tm * 1000L;
        SimpleDateFormat dateFormatDay = new SimpleDateFormat("d MMM yyyy", locale);
        SimpleDateFormat dateFormatSchedule = new SimpleDateFormat("d MMM HH:mm", locale);
        SimpleDateFormat dateFormatHour = new SimpleDateFormat("HH:mm", locale);
        Date date = new Date(timestampMilliseconds);
        Calendar tmDate = Calendar.getInstance();
        tmDate.setTimeInMillis(timestampMilliseconds);
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        // The span is measured against now with a minimum resolution of 0, so seconds can appear,
        // and units are abbreviated. Past times read like "5 min. ago" and future ones like "in 2
        // hr." in English.
        return DateUtils.getRelativeTimeSpanString(timestampMilliseconds, now, 0L, DateUtils.FORMAT_ABBREV_ALL).toString();
    }

    /**
     * Logs out through LoginManager, then calls start on a new CookieClearer.
     */
    public static void logOutAndRestart() {
        LoginManager.getInstance().logOut();
        CookieClearer clearer = new CookieClearer();
        clearer.start();
    }

    public static void makeGrayscale(Drawable imageView) {
        ColorMatrix matrix = new ColorMatrix();
        // A saturation of 0 removes all color, so the filter turns the drawable grayscale.
        matrix.setSaturation(0);

        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        imageView.setColorFilter(filter);
    }

    public static void showAlert(Context context, String msg) {
        try {
            // The cast requires an Activity. Any other context throws ClassCastException, which is
            // caught and printed, and no dialog appears. A finishing Activity also gets no dialog.
            if (!((Activity) context).isFinishing()) {
                final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setMessage(msg);
                DialogInterface.OnClickListener listener = new OkListener();
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(android.R.string.ok), listener);
                alertDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The dialog cannot be dismissed by back or an outside touch, only through its OK button.
     */
    public static void showAlertWithTitle(Context context, String title, String msg) {
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setMessage(msg);
        alertDialog.setTitle(title);
        alertDialog.setCancelable(false);
        DismissListener listener = new DismissListener();
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(android.R.string.ok), listener);
        // show can throw when the Activity window is gone, for example
        // WindowManager.BadTokenException; the dialog is then dropped.
        try {
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Non-cancelable dialog whose OK button runs the caller's listener; any failure while building
     * or showing it is caught and printed.
     */
    public static void showDialog(String msg, Context context, DialogInterface.OnClickListener listener) {
        try {
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setMessage(msg);
            alertDialog.setCancelable(false);
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(android.R.string.ok), listener);
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Long snackbar whose "SETTING" action opens this app's system details page, addressed as a
     * "package:" uri built from the package name.
     */
    public static void showSettingsSnackbar(View view, String msg, Context ctx) {
        try {
            Snackbar.make(view, msg, Snackbar.LENGTH_LONG).setAction("SETTING", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", ctx.getPackageName(), null);
                    intent.setData(uri);
                    ctx.startActivity(intent);
                }
            }).setActionTextColor(Color.WHITE).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** A short message on screen. */
    public static void showMessage(Context ctx, String msg) {
        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showCustomToast(Context ctx, String msg) {
        final LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null parent means the root's layout_ attributes are not applied to the
        // toast view.
        final View layout = inflater.inflate(R.layout.dialog_custom, null);
        TextView tv = layout.findViewById(R.id.dialog_msg);
        tv.setText(msg);
        Toast toast = new Toast(ctx);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    public static double getLatitude(Context ctx) {
        // Same encoding as getLongitude; the absent-key default of 999.0 is outside the valid
        // −90..90 latitude range.
        return Double.longBitsToDouble(PreferenceManager.getDefaultSharedPreferences(ctx).getLong("lat", Double.doubleToLongBits(999)));
    }

    /**
     * Decodes the saved image back from its uri, using ImageDecoder on Q and later and
     * MediaStore.getBitmap before. It then posts a big-picture notification that opens the image.
     * A decode failure leaves the bitmap null, but the notification is still posted.
     */
    private static void showSavedImageNotification(Context ctx, Uri uri, String id, String title) {
        Bitmap bitmap = null;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ImageDecoder.Source source =
                        ImageDecoder.createSource(ctx.getContentResolver(), uri);
                bitmap = ImageDecoder.decodeBitmap(source);
            } else {
                bitmap = MediaStore.Images.Media.getBitmap(ctx.getContentResolver(), uri);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "image/*");

        // The title argument becomes the notification text and the title starts as "".
        // showNotification replaces the title with the card name whenever id is non-empty.
        ContextUtils.showNotification(ctx, id, title, "", intent, new NotificationCompat.BigPictureStyle().bigPicture(bitmap));
    }

    /**
     * The snackbar stays until dismissed or its action is taken; it is returned so the caller can
     * dismiss it.
     */
    public static Snackbar showRetrySnackbar(View view, String msg, View.OnClickListener listener) {
        Snackbar snackbar = Snackbar.make(view, msg, Snackbar.LENGTH_INDEFINITE).setAction("RETRY", listener);
        snackbar.show();
        return snackbar;
    }

    /**
     * Amounts at or below 0.00001, including zero and negatives, return the Free_Currency string.
     * Larger amounts are formatted in the given currency. Currency.getInstance throws for a null
     * or unknown code, and that exception is not caught here.
     */
    public static String formatCurrencyOrFree(Context ctx, float s, String currencyCode) {
        String c = "";
        if (s - 0.00001 > 0) {
            // The rounded value is used only to test for a whole amount: 5.0 is shown without
            // decimals, while 5.5 gets two, as "5.50".
            int sInt = Math.round(s);
            Currency currency = Currency.getInstance(currencyCode);
            NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(getLocale(ctx));
            if (Math.abs(sInt - s) > 0.00001)
                currencyFormat.setMinimumFractionDigits(2);
            else
                currencyFormat.setMinimumFractionDigits(0);
            currencyFormat.setCurrency(currency);
            c = currencyFormat.format(s);
            String symbol = currencyFormat.getCurrency().getSymbol(ContextUtils.getLocale(ctx));
            // If the symbol is not already separated by an ASCII space, it is padded on both sides
            // and the result trimmed. For example "$5" becomes " $ 5" and then "$ 5".
            if (!c.contains(" " + symbol) && !c.contains(symbol + " "))
                c = c.replace(symbol, " " + symbol + " ").trim();
        } else
            c = ctx.getString(R.string.Free_Currency);
        return c;
    }

    /**
     * Same formatting as formatCurrencyOrFree without the free threshold, so zero and negative
     * amounts are formatted too. Any exception, such as an unknown currency code, yields "0".
     */
    public static String formatCurrency(Context ctx, float s, String currencyCode) {
        String c = "0";
        try {
            int sInt = Math.round(s);
            Currency currency = Currency.getInstance(currencyCode);
            NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(getLocale(ctx));
            if (Math.abs(sInt - s) > 0.00001)
                currencyFormat.setMinimumFractionDigits(2);
            else
                currencyFormat.setMinimumFractionDigits(0);
            currencyFormat.setCurrency(currency);
            c = currencyFormat.format(s);
            String symbol = currencyFormat.getCurrency().getSymbol(ContextUtils.getLocale(ctx));
            if (!c.contains(" " + symbol) && !c.contains(symbol + " "))
                c = c.replace(symbol, " " + symbol + " ").trim();
        } catch (Exception e) {
            c = "0";
        }
        return c;
    }

    /**
     * Both ends use formatDateTime with the primary locale, joined by " - ".
     */
    public static String formatDateRange(Context ctx, int start, int end) {
        return formatDateTime(start, ContextUtils.getPrimaryLocale(ctx)) + " - " + formatDateTime(end, ContextUtils.getPrimaryLocale(ctx));
    }

    public static String formatDateTime(int time, Locale locale) {
        // Seconds are converted to milliseconds as a long and formatted in the device's default
        // time zone. Two spaces separate the date from the time.
        return new SimpleDateFormat("d MMM yyyy  HH:mm", locale).format(new Date(time * 1000L));
    }

    public static String formatDateTimeSeconds(long time, Locale locale) {
        return new SimpleDateFormat("d MMM yyyy  HH:mm:ss", locale).format(new Date(time * 1000L));
    }

    public static String formatDate(int time, Locale locale) {
        return new SimpleDateFormat("d MMM yyyy", locale).format(new Date(time * 1000L));
    }

    public static String formatShortDate(int time, Locale locale) {
        return new SimpleDateFormat("d MMM yy", locale).format(new Date(time * 1000L));
    }

    /**
     * Returns the debug override "debugappid" from "debugconfig" when set, otherwise the
     * default_app_id resource.
     */
    public static String getAppId(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("debugconfig", Context.MODE_PRIVATE);
        return sp.getString("debugappid", ctx.getString(R.string.default_app_id));
    }

    /**
     * Returns "" when the package info cannot be found.
     */
    public static String getVersionName(Context context) {
        PackageInfo pInfo = null;
        String version = "";
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Returns the "baseurl" override from the "debugconfig" file when present, otherwise the base
     * argument unchanged.
     */
    public static String getBaseUrl(Context ctx, String base) {
        SharedPreferences sp = ctx.getSharedPreferences("debugconfig", Context.MODE_PRIVATE);

        return sp.getString("baseurl", base);
    }

    /**
     * Null when no card id is stored. getCardName relies on this in shop debug mode, where a null
     * id suppresses every name.
     */
    public static String getCardId(Context ctx) {
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        return sharedpreferences.getString("cardid", null);
    }


}
