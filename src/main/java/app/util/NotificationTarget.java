package app.util;

import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

/**
 * Receives the card icon that NotificationIconLoader loads and posts the notification built for
 * it: with the icon as large icon, or without one when the icon cannot be loaded.
 */
final class NotificationTarget extends CustomTarget<Bitmap> {
    private final int notificationId;
    private final NotificationManager notificationManager;
    private final NotificationCompat.Builder notificationBuilder;

    NotificationTarget(int notificationId, NotificationManager notificationManager, NotificationCompat.Builder notificationBuilder) {
        this.notificationId = notificationId;
        this.notificationManager = notificationManager;
        this.notificationBuilder = notificationBuilder;
    }

    @Override
    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
        notificationBuilder.setLargeIcon(resource);
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    @Override
    public void onLoadFailed(@Nullable Drawable errorDrawable) {
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    @Override
    public void onLoadCleared(@Nullable Drawable placeholder) {
    }
}
