/*
 * Glide ModelLoader that turns each GlideUrl into an OkHttpStreamFetcher on a shared OkHttpClient.
 * The nested factory builds loaders that reuse the client it was given.
 */
package com.synera.cards.client.utils;

import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;

import okhttp3.OkHttpClient;

import com.bumptech.glide.integration.okhttp3.OkHttpStreamFetcher;

import java.io.InputStream;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

public final class OkHttpGlideLoader implements ModelLoader {

    private final OkHttpClient client;

    public OkHttpGlideLoader(OkHttpClient client) {
        this.client = client;
    }

    @Override
    public boolean handles(Object url) {
        // Accepts every model offered. buildLoadData then casts the model to GlideUrl.
        return true;
    }

    @Override
    @Nullable
    public ModelLoader.LoadData<InputStream> buildLoadData(Object url, int width, int height, Options options) {
        // The same GlideUrl serves as both the cache key and the fetched address, so identical
        // URLs share cache entries.
        return new ModelLoader.LoadData<>((GlideUrl) url, new OkHttpStreamFetcher(client, (GlideUrl) url));
    }


    public static final class OkHttpLoaderFactory implements ModelLoaderFactory<GlideUrl, InputStream> {

        private OkHttpClient client;

        public OkHttpLoaderFactory(OkHttpClient client) {
            this.client = client;
        }

        /**
         * Nothing to release: the client passed in is not closed here.
         */
        @Override
        public void teardown() {
        }

        @Override
        public ModelLoader<GlideUrl, InputStream> build(MultiModelLoaderFactory multiFactory) {
            return new OkHttpGlideLoader(client);
        }
    }
}
