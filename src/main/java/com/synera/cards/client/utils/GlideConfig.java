package com.synera.cards.client.utils;

import request.ImageOptions;

import android.content.Context;

import com.bumptech.glide.c;
import com.bumptech.glide.d;
import com.bumptech.glide.i_2;

import gif.GifDecoderOptions;
import http.HttpClient;
import load.DecodeMode;
import module.ImageModuleBase;

import bitmap.BitmapDecoder;

public class GlideConfig extends ImageModuleBase {
    @Override
    public void registerComponents(Context context, c glide, i_2 registery) {
        HttpClient.ClientBuilder builder = new HttpClient.ClientBuilder();

        HttpClient client = new HttpClient(builder);

        OkHttpGlideLoader.OkHttpLoaderFactory factory = new OkHttpGlideLoader.OkHttpLoaderFactory(client);

        glide.h().p(factory);
    }

    @Override
    public void applyOptions(Context context, d builder) {
        DecodeMode decodeFormat = DecodeMode.PREFER_ARGB_8888;
        builder.b(((ImageOptions) (new ImageOptions())
                .set(BitmapDecoder.DECODE_FORMAT, decodeFormat).set(GifDecoderOptions.DECODE_FORMAT, decodeFormat)).build());
    }
}
