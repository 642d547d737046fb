/*
 * Glide bitmap transformation that center crops an image to the requested size and draws it with 8
 * dp rounded corners. getInstance caches one shared instance, so its radius comes from the display
 * density of the context that first created it. transform crops the source, then paints that crop
 * through a clamped shader into a rounded rectangle on an output bitmap taken from the pool.
 */
package com.synera.cards.client.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.security.MessageDigest;

public final class RoundedCornersTransformation extends BitmapTransformation {

    private float radius;

    public RoundedCornersTransformation(Context context) {
        this.radius = 8f * context.getResources().getDisplayMetrics().density;
    }

    public static RoundedCornersTransformation instance;

    public static RoundedCornersTransformation getInstance(Context context) {
        if(instance == null)instance = new RoundedCornersTransformation(context);
        return instance;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // The cache key is a fixed string, so Glide treats results from every instance as the same
        // transformation.
        messageDigest.update(("rounded transformation").getBytes());
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // A bitmap with no known config falls back to ARGB_8888.
        Bitmap.Config config = toTransform.getConfig() != null ? toTransform.getConfig() : Bitmap.Config.ARGB_8888;

        Bitmap toReuse = pool.get(outWidth, outHeight, config);

        int toTransformWidth = toTransform.getWidth();
        int toTransformHeight = toTransform.getHeight();
        // Center crop. For example, 1000 px wide into 800 gives left 100. A source smaller than
        // outWidth by outHeight is scaled up and center cropped instead.
        int left = (toTransformWidth > outWidth) ? (toTransformWidth - outWidth) / 2 : 0;
        int top = (toTransformHeight > outHeight) ? (toTransformHeight - outHeight) / 2 : 0;
        // When both sides are at least the target size, the crop is cut straight from the source,
        // so it already matches outWidth by outHeight pixel for pixel.
        Bitmap scaledBitmap = (toTransformWidth < outWidth || toTransformHeight < outHeight)
                ? TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight)
                : Bitmap.createBitmap(toTransform, left, top, outWidth, outHeight);

        // Marks the output as having alpha so the pixels outside the rounded rectangle are not
        // treated as opaque.
        toReuse.setHasAlpha(true);

        Canvas canvas = new Canvas(toReuse);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, outWidth, outHeight);
        RectF rectF = new RectF(rect);
        float radius = this.radius;

        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(scaledBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(rectF, radius, radius, paint);
        return toReuse;
    }
}
