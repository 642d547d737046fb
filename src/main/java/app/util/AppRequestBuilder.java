/*
 * Narrows Glide's RequestBuilder so that each chained setting, whether a crop, placeholder, cache
 * choice, size, listener or load source, returns AppRequestBuilder instead of the base type. Every
 * override forwards to the superclass and casts what it returns, except the load overrides, which
 * return this. The casts rely on the base methods returning this builder or a copy of the same
 * runtime class. Instances come from AppRequestManager.as, so builders handed out by that manager
 * keep the narrowed type through the whole chain.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

import java.io.File;

public final class AppRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> {

    /**
     * Package-private, so code outside this package gets builders only through a request manager;
     * cls fixes the resource type the request produces.
     */
    AppRequestBuilder(@NonNull Glide glide, @NonNull RequestManager requestManager, @NonNull Class<TranscodeType> cls, @NonNull Context context) {
        super(glide, requestManager, cls, context);
    }

    /**
     * The optional variants apply the transformation only to resource types Glide has one
     * registered for, and skip it for the rest instead of failing.
     */
    @Override
    @NonNull
    @CheckResult
    public final AppRequestBuilder<TranscodeType> optionalCenterCrop() {
        return (AppRequestBuilder) super.optionalCenterCrop();
    }

    @Override
    @NonNull
    @CheckResult
    public final AppRequestBuilder<TranscodeType> optionalCenterInside() {
        return (AppRequestBuilder) super.optionalCenterInside();
    }

    @Override
    @NonNull
    @CheckResult
    public final AppRequestBuilder<TranscodeType> optionalFitCenter() {
        return (AppRequestBuilder) super.optionalFitCenter();
    }

    @NonNull
    @CheckResult
    public final void loadString(@Nullable String str) {
        // The builder returned by load is dropped, so this call cannot be chained.
        super.load(str);
    }

    @Override
    @NonNull
    @CheckResult
    public final AppRequestBuilder<TranscodeType> placeholder(int resourceId) {
        return (AppRequestBuilder) super.placeholder(resourceId);
    }

    @Override
    @NonNull
    @CheckResult
    public final AppRequestBuilder<TranscodeType> placeholder(@Nullable Drawable drawable) {
        return (AppRequestBuilder) super.placeholder(drawable);
    }

    @Override
    @NonNull
    @CheckResult
    public final AppRequestBuilder<TranscodeType> priority(@NonNull Priority priority) {
        return (AppRequestBuilder) super.priority(priority);
    }

    /**
     * Typed option: the value must match the Option's type parameter Y, which the compiler checks
     * at the call site.
     */
    @Override
    @NonNull
    @CheckResult
    public final <Y> AppRequestBuilder<TranscodeType> set(@NonNull Option<Y> option, @NonNull Y obj) {
        return (AppRequestBuilder) super.set(option, obj);
    }

    /**
     * The signature key becomes part of the cache keys, so changing it forces a fresh load instead
     * of a cache hit.
     */
    @Override
    @NonNull
    @CheckResult
    public final AppRequestBuilder<TranscodeType> signature(@NonNull Key key) {
        return (AppRequestBuilder) super.signature(key);
    }

    @Override
    @NonNull
    @CheckResult
    public final AppRequestBuilder<TranscodeType> skipMemoryCache(boolean skip) {
        return (AppRequestBuilder) super.skipMemoryCache(skip);
    }

    /**
     * Decodes at this width and height in pixels instead of the target view's measured size.
     */
    @Override
    @NonNull
    @CheckResult
    public final AppRequestBuilder<TranscodeType> override(int width, int height) {
                return (AppRequestBuilder) super.override(width, height);
    }


    @Override
    @NonNull
    @CheckResult
    public final AppRequestBuilder<TranscodeType> transform(@NonNull Transformation<Bitmap> transformation) {
        return (AppRequestBuilder) super.transform(transformation);
    }

    @Override
    @NonNull
    @CheckResult
    public final AppRequestBuilder<TranscodeType> centerCrop() {
        return (AppRequestBuilder) super.centerCrop();
    }

    @Override
    @NonNull
    @CheckResult
    public final AppRequestBuilder<TranscodeType> decode(@NonNull Class<?> cls) {
        return (AppRequestBuilder) super.decode(cls);
    }

    /**
     * Adds to the request's listeners rather than replacing those already set.
     */
    @Override
    @NonNull
    @CheckResult
    public final AppRequestBuilder<TranscodeType> addListener(@Nullable RequestListener<TranscodeType> listener) {
        return (AppRequestBuilder) super.addListener(listener);
    }


    /**
     * Controls which forms of the resource, source data or decoded result, are written to and read
     * from the disk cache.
     */
    @Override
    @NonNull
    @CheckResult
    public final AppRequestBuilder<TranscodeType> diskCacheStrategy(@NonNull DiskCacheStrategy diskCacheStrategy) {
        return (AppRequestBuilder) super.diskCacheStrategy(diskCacheStrategy);
    }

    /**
     * Merges the given options into this builder; values set in options take precedence over those
     * already here.
     */
    @Override
    @NonNull
    @CheckResult
    public final AppRequestBuilder<TranscodeType> apply(@NonNull BaseRequestOptions<?> options) {
        return (AppRequestBuilder) super.apply(options);
    }

    /**
     * Returns an independent copy, so later setters on the copy leave this builder unchanged.
     */
    @Override
    @CheckResult
    public final AppRequestBuilder<TranscodeType> clone() {
        return (AppRequestBuilder) super.clone();
    }


    @Override
    @NonNull
    @CheckResult
    public final AppRequestBuilder<TranscodeType> downsample(@NonNull DownsampleStrategy strategy) {
        return (AppRequestBuilder) super.downsample(strategy);
    }

    @Override
    @NonNull
    @CheckResult
    public final AppRequestBuilder<TranscodeType> load(@Nullable Uri model) {
        // Returns this instead of the base result, so the concrete builder type survives without a
        // cast. The other load overrides do the same.
        super.load(model);
        return this;
    }

    @Override
    @NonNull
    @CheckResult
    public final AppRequestBuilder<TranscodeType> load(@Nullable File file) {
        super.load(file);
        return this;
    }

    @Override
    @NonNull
    @CheckResult
    public final AppRequestBuilder<TranscodeType> load(@Nullable String str) {
        super.load(str);
        return this;
    }

}
