/*
 * Glide module that makes Glide fetch GlideUrl models through OkHttp and decode bitmaps and GIFs
 * as ARGB_8888 by default.
 */
package com.synera.cards.client.utils;

import com.bumptech.glide.request.RequestOptions;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.model.GlideUrl;

import com.bumptech.glide.load.resource.gif.GifOptions;
import okhttp3.OkHttpClient;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.AppGlideModule;

import com.bumptech.glide.load.resource.bitmap.Downsampler;

import java.io.InputStream;

public class GlideConfig extends AppGlideModule {
    @Override
    public void registerComponents(Context context, Glide glide, Registry registery) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        OkHttpClient client = builder.build();

        OkHttpGlideLoader.OkHttpLoaderFactory factory = new OkHttpGlideLoader.OkHttpLoaderFactory(client);

        // replace removes Glide's default GlideUrl loaders, so every GlideUrl to InputStream load
        // goes through the OkHttp factory and shares this one client.
        glide.getRegistry().replace(GlideUrl.class, InputStream.class, factory);
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        DecodeFormat decodeFormat = DecodeFormat.PREFER_ARGB_8888;
        // lock makes these default options immutable. PREFER_ARGB_8888 uses 4 bytes per pixel, so
        // a 1080x1920 image decodes to about 8.3 MB.
        builder.setDefaultRequestOptions(new RequestOptions()
                .set(Downsampler.DECODE_FORMAT, decodeFormat).set(GifOptions.DECODE_FORMAT, decodeFormat).lock());
    }
}
