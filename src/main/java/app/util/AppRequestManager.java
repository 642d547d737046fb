package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

public final class AppRequestManager extends RequestManager {

    public AppRequestManager(@NonNull Glide glide, @NonNull Lifecycle lifecycle, @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    @NonNull
    public final AppRequestManager applyDefaultRequestOptions(@NonNull RequestOptions options) {
        // The base method runs under this manager's monitor.
        synchronized (this) {
            super.applyDefaultRequestOptions(options);
        }
        return this;
    }

    @Override
    @NonNull
    @CheckResult
    public final <ResourceType> AppRequestBuilder<ResourceType> as(@NonNull Class<ResourceType> cls) {
        // Every builder this manager makes is an AppRequestBuilder. The casts in asBitmap,
        // asDrawable and load hold only while the base methods create builders through as.
        return new AppRequestBuilder<ResourceType>(this.glide, this, cls, this.context);
    }

    @Override
    @NonNull
    @CheckResult
    public final AppRequestBuilder<Bitmap> asBitmap() {
        return (AppRequestBuilder) super.asBitmap();
    }

    @Override
    @NonNull
    @CheckResult
    public final AppRequestBuilder<Drawable> asDrawable() {
        return (AppRequestBuilder) super.asDrawable();
    }

    @Override
    @NonNull
    @CheckResult
    public final AppRequestBuilder<Drawable> load(@Nullable File file) {
        return (AppRequestBuilder) super.load(file);
    }

    @Override
    @NonNull
    @CheckResult
    public final AppRequestBuilder<Drawable> load(@Nullable String url) {
        return (AppRequestBuilder) super.load(url);
    }

    @Override
    protected final void setRequestOptions(@NonNull RequestOptions options) {
        // Options of another type are first copied into a fresh AppRequestOptions via apply. The base
        // therefore always receives the app's options type.
        if (options instanceof AppRequestOptions) { //only if correct request options type
            super.setRequestOptions(options);
        } else {
            super.setRequestOptions(new AppRequestOptions().apply(options));
        }
    }
}
