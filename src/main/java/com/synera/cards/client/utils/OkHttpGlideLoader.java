package com.synera.cards.client.utils;

import androidx.annotation.Nullable;

import load.LoadOptions;

import http.HttpClient;

import fetch.HttpStreamFetcher;

import java.io.InputStream;

import model.ImageUrl;
import model.DataLoader;
import model.DataLoaderFactory;
import model.MultiLoaderFactory;

public final class OkHttpGlideLoader implements DataLoader {

    private final HttpClient client;

    public OkHttpGlideLoader(HttpClient client) {
        this.client = client;
    }

    @Override
    public boolean handles(Object url) {
        return true;
    }

    @Override
    @Nullable
    public DataLoader.LoadData<InputStream> buildLoadData(Object url, int width, int height, LoadOptions options) {
        return new DataLoader.LoadData<>((ImageUrl) url, new HttpStreamFetcher(client, (ImageUrl) url));
    }


    public static final class OkHttpLoaderFactory implements DataLoaderFactory<ImageUrl, InputStream> {

        private HttpClient client;

        public OkHttpLoaderFactory(HttpClient client) {
            this.client = client;
        }

        @Override
        public void teardown() {
        }

        @Override
        public DataLoader<ImageUrl, InputStream> build(MultiLoaderFactory multiFactory) {
            return new OkHttpGlideLoader(client);
        }
    }
}
