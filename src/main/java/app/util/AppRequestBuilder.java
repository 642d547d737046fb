package app.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

/**
 * Follows AppRequestOptions: overrides cast base results back to AppRequestBuilder so chained
 * calls keep the app's builder type.
 */
public final class AppRequestBuilder<TranscodeType> extends com.bumptech.glide.j_2 {

    AppRequestBuilder(@NonNull com.bumptech.glide.c glide, @NonNull com.bumptech.glide.k_2 requestManager, @NonNull Class cls, @NonNull Context context) {
        super(glide, requestManager, cls, context);
    }

    @Override
    @NonNull
    @CheckResult
    public final a0.a_2 M() {
        return (AppRequestBuilder) super.M();
    }

    @Override
    @NonNull
    @CheckResult
    public final a0.a_2 N() {
        return (AppRequestBuilder) super.N();
    }

    @Override
    @NonNull
    @CheckResult
    public final a0.a_2 P() {
        return (AppRequestBuilder) super.P();
    }

    @NonNull
    @CheckResult
    public final void loadString(@Nullable String str) {
        // The builder returned by n0 is dropped, so this call cannot be chained.
        super.n0(str);
    }

    @Override
    @NonNull
    @CheckResult
    public final AppRequestBuilder S() {
        return (AppRequestBuilder) super.S();
    }

    @Override
    @NonNull
    @CheckResult
    public final a0.a_2 T(@Nullable Drawable drawable) {
        return (AppRequestBuilder) super.T(drawable);
    }

    @Override
    @NonNull
    @CheckResult
    public final a0.a_2 U() {
        return (AppRequestBuilder) super.U();
    }

    @Override
    @NonNull
    @CheckResult
    public final a0.a_2 W(@NonNull h.g_2 option, @NonNull Object obj) {
        return (AppRequestBuilder) super.W(option, obj);
    }

    @Override
    @NonNull
    @CheckResult
    public final a0.a_2 X(@NonNull h.f_2 key) {
        return (AppRequestBuilder) super.X(key);
    }

    @Override
    @NonNull
    @CheckResult
    public final a0.a_2 Y() {
        return (AppRequestBuilder) super.Y();
    }

    @Override
    @NonNull
    @CheckResult
    public final AppRequestBuilder<TranscodeType> R(int width, int height) {
        // The declared return type keeps the generic TranscodeType for callers, unlike the a0.a_2
        // returns.
        return (AppRequestBuilder) super.R(width, height);
    }


    @Override
    @NonNull
    @CheckResult
    public final a0.a_2 Z(@NonNull h.l_2 transformation) {
        throw null;
    }

    @Override
    @NonNull
    @CheckResult
    public final a0.a_2 b(@NonNull a0.a_2 options) {
        // Goes through the base g0_3 rather than the base b, so b and g0_3 apply options the same
        // way.
        return (AppRequestBuilder) super.g0_3(options);
    }

    @Override
    @NonNull
    @CheckResult
    public final a0.a_2 c0() {
        return (AppRequestBuilder) super.c0();
    }

    @Override
    @CheckResult
    public final a0.a_2 d_5() {
        // Uses the base h0_3, as do clone() and the h0_3 override, so all three share one path.
        return (AppRequestBuilder) super.h0_3();
    }

    @Override
    @CheckResult
    public final Object clone() {
        return (AppRequestBuilder) super.h0_3();
    }

    @Override
    @NonNull
    @CheckResult
    public final a0.a_2 e(@NonNull Class cls) {
        return (AppRequestBuilder) super.e(cls);
    }

    @Override
    @NonNull
    @CheckResult
    public final void f0(@Nullable a0.d listener) {
        // Returns nothing, so setting a listener ends a chain.
        super.f0(listener);
    }


    @Override
    @NonNull
    @CheckResult
    public final a0.a_2 g(@NonNull k.l_2 diskCacheStrategy) {
        return (AppRequestBuilder) super.g(diskCacheStrategy);
    }

    @Override
    @NonNull
    @CheckResult
    public final com.bumptech.glide.j_2 g0_3(@NonNull a0.a_2 options) {
        return (AppRequestBuilder) super.g0_3(options);
    }

    @Override
    @CheckResult
    public final com.bumptech.glide.j_2 h0_3() {
        return (AppRequestBuilder) super.h0_3();
    }


    @Override
    @NonNull
    @CheckResult
    public final a0.a_2 i(@NonNull r.j_2 strategy) {
        return (AppRequestBuilder) super.i(strategy);
    }

    @Override
    @NonNull
    @CheckResult
    public final com.bumptech.glide.j_2 l0(@Nullable f.a_2 model) {
        // Returns this instead of the base result, so the concrete builder type survives without a
        // cast. m0 and n0 do the same.
        super.l0(model);
        return this;
    }

    @Override
    @NonNull
    @CheckResult
    public final com.bumptech.glide.j_2 m0(@Nullable File file) {
        super.m0(file);
        return this;
    }

    @Override
    @NonNull
    @CheckResult
    public final com.bumptech.glide.j_2 n0(@Nullable String str) {
        super.n0(str);
        return this;
    }

}
