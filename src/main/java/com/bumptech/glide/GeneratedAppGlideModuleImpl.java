package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.manager.RequestManagerRetriever;
import com.synera.cards.client.utils.GlideConfig;

import java.util.Collections;
import java.util.Set;

import app.util.AppRequestManager;

/**
 * The class Glide's annotation processor would generate for the app's module; written by hand
 * because no annotation processor runs in this build. Glide looks it up by this name: it applies
 * the app's module (GlideConfig) and makes Glide.with() hand out AppRequestManager.
 */
@SuppressWarnings("unused")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final GlideConfig appGlideModule;

    public GeneratedAppGlideModuleImpl(Context context) {
        appGlideModule = new GlideConfig();
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @NonNull
    @Override
    public Set<Class<?>> getExcludedModuleClasses() {
        return Collections.emptySet();
    }

    @NonNull
    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        return AppRequestManager::new;
    }
}
