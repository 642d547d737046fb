/*
 * Builds a card icon URL sized to the screen density and loads it as a 64dp square bitmap into a
 * notification. run() first looks the card up in the online-cards table. If a row is found, its
 * stored image path is rewritten to the icon variant, followed by the update stamp and, if set, a
 * level. Otherwise a fallback URL is built from the card id. The bitmap then goes to a
 * NotificationTarget holding the notification id, manager and builder.
 */
package app.util;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat;

import com.synera.cards.client.providers.CardProvider;

import app.config.ApiConfig;

final class NotificationIconLoader implements Runnable {

    final Context context;
    final String cardId;
    final int notificationId;
    final NotificationManager notificationManager;
    final NotificationCompat.Builder notificationBuilder;

    NotificationIconLoader(Context context, String cardId, int notificationId, NotificationManager notificationManager, NotificationCompat.Builder notificationBuilder) {
        this.context = context;
        this.cardId = cardId;
        this.notificationId = notificationId;
        this.notificationManager = notificationManager;
        this.notificationBuilder = notificationBuilder;
    }

    @Override
    public final void run() {

        Context context = this.context;

        float density = this.context.getResources().getDisplayMetrics().density;
        // Density picks a size bucket: above 3 gives 4, above 2 gives 3, above 1 gives 2,
        // otherwise 1; e.g. density 2.75 gives 3.
        int imageSize = density > 3.0f ? 4 : (density > 2.0f ? 3 : (density > 1.0f ? 2 : 1));
        String url = null;

        ContentResolver contentResolver = context.getContentResolver();
        String[] projection = {"image", "img_updated", "level", "level_id"};
        String[] selectionArgs = new String[]{this.cardId};
        Cursor query = contentResolver.query(CardProvider.CARDS_ONLINE_URI, projection, "_id like ?", selectionArgs, null);
        try {
        if (query == null || query.getCount() <= 0) {
            // Every "OL" in the card id is removed, e.g. "OL42" becomes "42".
            url = ApiConfig.GLOBAL_NAS_URL + "client/getcardimg/" + this.cardId.replace("OL", "") + "/icon/" + imageSize + "/";
        } else {
            query.moveToFirst();
            // The stored path has "full" and "crop" replaced by "icon", followed by the size
            // bucket and the img_updated value.
            url = ApiConfig.GLOBAL_NAS_URL2 + query.getString(0).replace("full", "icon").replace("crop", "icon") + "/" + imageSize + "/" + query.getString(1);
            String level = query.getString(2);
            String levelId = query.getString(3);
            // The level_id is appended, but only when the level column is non-empty.
            if(level != null && !level.isEmpty()) {
                url = url + "?level=" + levelId;
            }
            query.close();
        }
        } finally {
            if (query != null) {
                query.close();
            }
        }

        // 64dp converted to pixels, e.g. density 3.0 gives 192.
        final int convertDPtoPX = Math.round(context.getResources().getDisplayMetrics().density * 64.0f);
        AppRequestBuilder<Bitmap> request = GlideHelper.with(context.getApplicationContext()).asBitmap();
        request.load(url);
        AppRequestBuilder<Bitmap> requestBuilder = request.override(convertDPtoPX, convertDPtoPX);
        requestBuilder.into(new NotificationTarget(notificationId, notificationManager, notificationBuilder));
    }
}
