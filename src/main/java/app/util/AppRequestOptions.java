/*
 * Narrows Glide's RequestOptions so that every setter returns AppRequestOptions, letting option
 * chains keep the app's type. Each override forwards to the superclass and casts its result,
 * except lock, which returns this. AppRequestManager.setRequestOptions depends on this class:
 * options of any other type are copied into a new AppRequestOptions through apply before the
 * manager passes them on. The casts rely on the base setters returning this object or a copy of
 * the same runtime class.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

public final class AppRequestOptions extends RequestOptions {

    /**
     * Once locked, setters on this object throw instead of changing it, unless autoClone is
     * enabled; returning this keeps chains typed.
     */
    @Override
    @NonNull
    public final AppRequestOptions lock() {
        super.lock();
        return this;
    }

    /**
     * Optional variants apply the crop only where Glide has it registered for the resource type,
     * and skip it otherwise.
     */
    @Override
    @NonNull
    @CheckResult
    public final AppRequestOptions optionalCenterCrop() {
        return (AppRequestOptions) super.optionalCenterCrop();
    }

    @Override
    @NonNull
    @CheckResult
    public final AppRequestOptions optionalCenterInside() {
        return (AppRequestOptions) super.optionalCenterInside();
    }

    @Override
    @NonNull
    @CheckResult
    public final AppRequestOptions optionalFitCenter() {
        return (AppRequestOptions) super.optionalFitCenter();
    }

    /**
     * Fixed decode size in pixels, used instead of the target's measured size.
     */
    @Override
    @NonNull
    @CheckResult
    public final AppRequestOptions override(int width, int height) {
        return (AppRequestOptions) super.override(width, height);
    }

    @Override
    @NonNull
    @CheckResult
    public final AppRequestOptions placeholder(int resourceId) {
        return (AppRequestOptions) super.placeholder(resourceId);
    }

    @Override
    @NonNull
    @CheckResult
    public final AppRequestOptions placeholder(@Nullable Drawable drawable) {
        return (AppRequestOptions) super.placeholder(drawable);
    }

    @Override
    @NonNull
    @CheckResult
    public final AppRequestOptions priority(@NonNull Priority priority) {
        return (AppRequestOptions) super.priority(priority);
    }

    /**
     * Options are keyed by their Option object, so setting the same Option again replaces the
     * earlier value.
     */
    @Override
    @NonNull
    @CheckResult
    public final <Y> AppRequestOptions set(@NonNull Option<Y> option, @NonNull Y obj) {
        return (AppRequestOptions) super.set(option, obj);
    }

    @Override
    @NonNull
    @CheckResult
    public final AppRequestOptions signature(@NonNull Key key) {
        return (AppRequestOptions) super.signature(key);
    }

    /**
     * When true, results bypass the in-memory cache; the disk cache still follows
     * diskCacheStrategy.
     */
    @Override
    @NonNull
    @CheckResult
    public final AppRequestOptions skipMemoryCache(boolean skip) {
        return (AppRequestOptions) super.skipMemoryCache(skip);
    }

    @Override
    @NonNull
    @CheckResult
    public final AppRequestOptions transform(@NonNull Transformation<Bitmap> transformation) {
        return (AppRequestOptions) super.transform(transformation);
    }

    @Override
    @NonNull
    @CheckResult
    public final AppRequestOptions apply(@NonNull BaseRequestOptions<?> options) {
        // The declared return type is AppRequestOptions, unlike the other setters.
        // AppRequestManager.setRequestOptions relies on this when it wraps options of another type.
        return (AppRequestOptions) super.apply(options);
    }

    /**
     * Also locks this instance; afterwards each setter works on a fresh copy and returns it,
     * leaving the original intact.
     */
    @Override
    @NonNull
    public final AppRequestOptions autoClone() {
        return (AppRequestOptions) super.autoClone();
    }

    @Override
    @NonNull
    @CheckResult
    public final AppRequestOptions centerCrop() {
        return (AppRequestOptions) super.centerCrop();
    }

    /**
     * The copy starts unlocked, so it can be changed even when this instance is locked.
     */
    @Override
    @CheckResult
    public final AppRequestOptions clone() {
        return (AppRequestOptions) super.clone();
    }

    @Override
    @NonNull
    @CheckResult
    public final AppRequestOptions decode(@NonNull Class<?> cls) {
        return (AppRequestOptions) super.decode(cls);
    }

    /**
     * Keeps decoded bitmaps out of the hardware bitmap config, so their pixels stay readable in
     * software.
     */
    @Override
    @NonNull
    @CheckResult
    public final AppRequestOptions disallowHardwareConfig() {
        return (AppRequestOptions) super.disallowHardwareConfig();
    }

    @Override
    @NonNull
    @CheckResult
    public final AppRequestOptions diskCacheStrategy(@NonNull DiskCacheStrategy diskCacheStrategy) {
        return (AppRequestOptions) super.diskCacheStrategy(diskCacheStrategy);
    }

    @Override
    @NonNull
    @CheckResult
    public final AppRequestOptions dontAnimate() {
        return (AppRequestOptions) super.dontAnimate();
    }

    @Override
    @NonNull
    @CheckResult
    public final AppRequestOptions downsample(@NonNull DownsampleStrategy strategy) {
        return (AppRequestOptions) super.downsample(strategy);
    }
}
