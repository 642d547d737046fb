/*
 * Loads images from URLs into ImageViews through Glide with a shared set of request options. A
 * single ImageLoader is kept in a static field and reads image_version from Firebase Remote Config
 * once, at construction; that value signs every request, so a new version makes Glide treat
 * earlier cached images as different entries. The load methods funnel into loadImageFull, which
 * picks a size override or one of two bitmap transformations from an integer code.
 * CropSquareTransformation cuts a centred rectangle of fixed proportions out of the bitmap, rounds
 * its corners and rotates it for portrait use.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.synera.cards.client.view.RoundedCornersTransformation;

import java.security.MessageDigest;

public final class ImageLoader {

    private static ImageLoader instance;

    private Context context;
    private Long remoteVersion = 1L;

    public ImageLoader(Context ctx) {
        int scrW = ctx.getResources().getDisplayMetrics().densityDpi;


        // version from remote config, used as the image signature
        remoteVersion = FirebaseRemoteConfig.getInstance().getLong("image_version");

        context = ctx;
    }

    public static ImageLoader getInstance(@NonNull Context ctx) {
        // Lazily created and not synchronized; the first context passed is kept, and contexts
        // given on later calls are ignored.
        if (instance == null)
            instance = new ImageLoader(ctx);
        return instance;
    }

    /**
     * The drawable is resolved with the stored context, not the view's, before delegating.
     */
    public final void loadWithResPlaceholder(@Nullable String url, @NonNull ImageView view, @DrawableRes int placeholderResId, int mWidth, int mHeight, int transformation) {
        loadImage(url, view, ContextCompat.getDrawable(context, placeholderResId), mWidth, mHeight, transformation);
    }

    public final void loadWithPlaceholder(@Nullable String url, @NonNull ImageView view, Drawable placeholder, int mWidth, int mHeight) {
        loadImage(url, view, placeholder, mWidth, mHeight, 0);
    }

    public final void loadImage(@Nullable String url, @NonNull ImageView view, Drawable placeholder, int mWidth, int mHeight, int transformation) {
        loadImageFull(url, view, placeholder, mWidth, mHeight, transformation, false);
    }

    /**
     * Code 0 applies mWidth by mHeight as a fixed size only when both are positive; 1 crops with
     * CropSquareTransformation, rotated when isGiftcard is true; 2 rounds corners; any other code
     * loads the image as is. Any exception while building or starting the request is swallowed.
     */
    public final void loadImageFull(@Nullable String url, @NonNull ImageView view, Drawable placeholder, int mWidth, int mHeight, int transformation, boolean isGiftcard) {

        try {
            Log.d("mymy loadDrawable", String.valueOf(url));
            // DATA caches the downloaded source on disk rather than the transformed result, so
            // other sizes and transformations reuse the same download.
            RequestOptions requestOptions = new RequestOptions().signature(new ObjectKey(remoteVersion))
                    .diskCacheStrategy(DiskCacheStrategy.DATA).dontAnimate();
            if (placeholder != null) requestOptions = requestOptions.placeholder(placeholder);

            switch (transformation){
                case 0:
                    if(mWidth>0 && mHeight>0){
                        // The result is not reassigned, so this relies on Glide's unlocked
                        // RequestOptions changing in place.
                        requestOptions.override(mWidth, mHeight);
                    }
                    break;
                case 1:
                    requestOptions.transform(new CropSquareTransformation(context, isGiftcard));
                    break;
                case 2:
                    requestOptions.transform(RoundedCornersTransformation.getInstance(context));
                    break;

            }


            // Glide is bound to the view's own context, so the request follows that screen's
            // lifecycle rather than the stored context's.
            Glide.with(view.getContext())
                    .load(url)
                    .apply(requestOptions)
                    .into(view);

        } catch (Exception e) {
        }
    }


    private static final class CropSquareTransformation extends BitmapTransformation {
        boolean portrait;
        /**
         * Corner radius in pixels, 16 times the display density, for example 48 on a density 3.0
         * screen.
         */
        int radius = 1;

        public CropSquareTransformation(Context  context,boolean isPortrait) {
            this.portrait = isPortrait;
            radius = (int) (16 *context.getResources().getDisplayMetrics().density);

        }



        @Override
        public final void updateDiskCacheKey(MessageDigest messageDigest) {
            messageDigest.update("cropssquare transformation".getBytes());
        }

        /**
         * Works in landscape terms: output sizes are swapped for portrait, and again if needed so
         * width is at least height. A 517 by 321 crop scaled by bitmapHeight / 380 is shaped to
         * the output aspect, capped to the bitmap, centred, drawn with rounded corners and, for
         * portrait, turned 90 degrees.
         */
        @Override
        protected final Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
            int targetHeight;
            int targetWidth;
            int targetWidth_2 = outWidth;
            int targetHeight_2 = outHeight;
            if (this.portrait) {
                targetWidth_2 = outHeight;
                targetHeight_2 = outWidth;
            }
            int bitmapWidth = toTransform.getWidth();
            int bitmapHeight = toTransform.getHeight();
            if (targetWidth_2 < targetHeight_2) {
                int temp = targetHeight_2;
                targetHeight_2 = targetWidth_2;
                targetWidth_2 = temp;
            }
            double decentWidth = (double) 517;
            double decentHeight = (double) 321;
            double scaleXY = ((double) bitmapHeight) / ((double) 380);
            double screenAspect = ((double) targetWidth_2) / ((double) targetHeight_2);
            boolean portraitResolution = true;
            if (targetHeight_2 > targetWidth_2) {
                screenAspect = ((double) targetHeight_2) / ((double) targetWidth_2);
                portraitResolution = false;
            }
            // Example: output 1000 by 600 with an 800 by 380 bitmap gives scaleXY 1.0 and aspect
            // about 1.667, above the threshold, so height is 321 and width 321 * 1000 / 600 = 535;
            // the crop is 535 by 321 at (132, 29).
            if (screenAspect < 1.61803398875d) {
                targetWidth = (int) (decentWidth * scaleXY);
                if (targetWidth > bitmapWidth) {
                    targetWidth = bitmapWidth;
                }
                targetHeight = (int) (((double) targetWidth) / screenAspect);
                if (!portraitResolution) {
                    targetHeight = (int) (((double) targetWidth) * screenAspect);
                }
            } else {
                targetHeight = (int) (decentHeight * scaleXY);
                if (targetHeight > bitmapHeight) {
                    targetHeight = bitmapHeight;
                }
                targetWidth = (int) (((double) targetHeight) * screenAspect);
                if (!portraitResolution) {
                    targetWidth = (int) (((double) targetHeight) / screenAspect);
                }
            }
            // Final clamp so the crop rectangle never extends past the bitmap, which createBitmap
            // would reject.
            if (targetHeight > bitmapHeight) {
                targetHeight = bitmapHeight;
            }
            if (targetWidth > bitmapWidth) {
                targetWidth = bitmapWidth;
            }
            int targetX = (bitmapWidth - targetWidth) / 2;
            int targetY = (bitmapHeight - targetHeight) / 2;
            Bitmap mask = Bitmap.createBitmap(toTransform, targetX, targetY, targetWidth, targetHeight);

            Bitmap result = null;

            // Reuses a pooled bitmap of the crop size when one exists, otherwise allocates one;
            // ARGB_8888 gives an alpha channel for the area outside the rounded corners.
            result = pool.get(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
            if (result == null) {
                result = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
            }

            Canvas canvas = new Canvas(result);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setShader(new BitmapShader(mask, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(new RectF(0, 0, targetWidth, targetHeight), radius, radius, paint);
            mask.recycle();
            if (this.portrait) {
                Matrix matrix = new Matrix();
            matrix.postRotate(90);
            // Rotation swaps width and height, so portrait crops come out taller than wide.
            return Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), matrix, true);
            } else {
            return result;
            }
        }
    }
}
