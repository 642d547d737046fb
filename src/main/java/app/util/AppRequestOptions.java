package app.util;

import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Each override calls the base method and casts the result back to AppRequestOptions, so a chain
 * of option calls keeps this type.
 */
public final class AppRequestOptions extends a0.e_2 {

    @Override
    @NonNull
    public final a0.a_2 L() {
        // Calls the base for its effect, then returns this rather than casting what the base
        // returns.
        super.L();
        return this;
    }

    @Override
    @NonNull
    @CheckResult
    public final a0.a_2 M() {
        return (AppRequestOptions) super.M();
    }

    @Override
    @NonNull
    @CheckResult
    public final a0.a_2 N() {
        return (AppRequestOptions) super.N();
    }

    @Override
    @NonNull
    @CheckResult
    public final a0.a_2 P() {
        return (AppRequestOptions) super.P();
    }

    @Override
    @NonNull
    @CheckResult
    public final a0.a_2 R(int width, int height) {
        return (AppRequestOptions) super.R(width, height);
    }

    @Override
    @NonNull
    @CheckResult
    public final a0.a_2 S() {
        return (AppRequestOptions) super.S();
    }

    @Override
    @NonNull
    @CheckResult
    public final a0.a_2 T(@Nullable Drawable drawable) {
        return (AppRequestOptions) super.T(drawable);
    }

    @Override
    @NonNull
    @CheckResult
    public final a0.a_2 U() {
        return (AppRequestOptions) super.U();
    }

    @Override
    @NonNull
    @CheckResult
    public final a0.a_2 W(@NonNull h.g_2 option, @NonNull Object obj) {
        return (AppRequestOptions) super.W(option, obj);
    }

    @Override
    @NonNull
    @CheckResult
    public final a0.a_2 X(@NonNull h.f_2 key) {
        return (AppRequestOptions) super.X(key);
    }

    @Override
    @NonNull
    @CheckResult
    public final a0.a_2 Y() {
        return (AppRequestOptions) super.Y();
    }

    @Override
    @NonNull
    @CheckResult
    public final a0.a_2 Z(@NonNull h.l_2 transformation) {
        return (AppRequestOptions) super.Z(transformation);
    }

    @Override
    @NonNull
    @CheckResult
    public final AppRequestOptions b(@NonNull a0.a_2<?> options) {
        // The declared return type is AppRequestOptions, unlike the other setters.
        // AppRequestManager.u relies on this when it wraps options of another type.
        return (AppRequestOptions) super.b(options);
    }

    @Override
    @NonNull
    public final a0.a_2 c() {
        return (AppRequestOptions) super.c();
    }

    @Override
    @NonNull
    @CheckResult
    public final a0.a_2 c0() {
        return (AppRequestOptions) super.c0();
    }

    @Override
    @CheckResult
    public final a0.a_2 d_5() {
        return (AppRequestOptions) super.d_5();
    }

    @Override
    @CheckResult
    public final Object clone() {
        // clone() delegates to d_5(), so both go through one base method. The cast fails if that
        // method yields anything other than an AppRequestOptions.
        return (AppRequestOptions) super.d_5();
    }

    @Override
    @NonNull
    @CheckResult
    public final a0.a_2 e(@NonNull Class cls) {
        return (AppRequestOptions) super.e(cls);
    }

    @Override
    @NonNull
    @CheckResult
    public final a0.a_2 f() {
        return (AppRequestOptions) super.f();
    }

    @Override
    @NonNull
    @CheckResult
    public final a0.a_2 g(@NonNull k.l_2 diskCacheStrategy) {
        return (AppRequestOptions) super.g(diskCacheStrategy);
    }

    @Override
    @NonNull
    @CheckResult
    public final a0.a_2 h() {
        return (AppRequestOptions) super.h();
    }

    @Override
    @NonNull
    @CheckResult
    public final a0.a_2 i(@NonNull r.j_2 strategy) {
        return (AppRequestOptions) super.i(strategy);
    }
}
