package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

public final class AppRequestManager extends com.bumptech.glide.k_2 {

    public AppRequestManager(@NonNull com.bumptech.glide.c glide, @NonNull x.h_2 lifecycle, @NonNull x.m_2 treeNode, @NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    @NonNull
    public final com.bumptech.glide.k_2 k(@NonNull a0.e_2 options) {
        // The base k runs under this manager's monitor.
        synchronized (this) {
            super.k(options);
        }
        return this;
    }

    @Override
    @NonNull
    @CheckResult
    public final <ResourceType> AppRequestBuilder<ResourceType> l(@NonNull Class<ResourceType> cls) {
        // Every builder this manager makes is an AppRequestBuilder. The casts in m, n, s and t
        // hold only while the base methods create builders through l.
        return new AppRequestBuilder<ResourceType>(this.a, this, cls, this.b);
    }

    @Override
    @NonNull
    @CheckResult
    public final AppRequestBuilder<Bitmap> m() {
        return (AppRequestBuilder) super.m();
    }

    @Override
    @NonNull
    @CheckResult
    public final com.bumptech.glide.j_2 n() {
        return (AppRequestBuilder) super.n();
    }

    @Override
    @NonNull
    @CheckResult
    public final com.bumptech.glide.j_2 s(@Nullable File file) {
        return (AppRequestBuilder) super.s(file);
    }

    @Override
    @NonNull
    @CheckResult
    public final AppRequestBuilder<Drawable> t(@Nullable String url) {
        return (AppRequestBuilder) super.t(url);
    }

    @Override
    protected final void u(@NonNull a0.e_2 options) {
        // Options of another type are first copied into a fresh AppRequestOptions via b. The base
        // therefore always receives the app's options type.
        if (options instanceof AppRequestOptions) { //only if correct request options type
            super.u(options);
        } else {
            super.u(new AppRequestOptions().b(options));
        }
    }
}
