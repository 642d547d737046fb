package app.util;

import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Posts a ready-made form or multipart body to a URL and hands back the reply text. Used by the
 * help desk calls (HelpdeskApi) and the photo card upload (CardSyncer).
 */
public final class HttpPoster {

    private static OkHttpClient client;

    public HttpPoster() {
    }

    private static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(1, TimeUnit.MINUTES)
                    .writeTimeout(1, TimeUnit.MINUTES)
                    .readTimeout(15, TimeUnit.MINUTES)
                    .build();
        }
        return client;
    }

    /**
     * The returned bundle holds "status" (true for a 2xx reply), "code" (the HTTP code, or -1 when
     * the server could not be reached) and "data" (the reply body, or null on failure).
     */
    public static Bundle postRequest(String url, RequestBody body) {
        Bundle result = new Bundle();
        result.putBoolean("status", false);
        result.putInt("code", -1);
        result.putString("data", null);
        Request request = new Request.Builder().url(url).post(body).build();
        try (Response response = getClient().newCall(request).execute()) {
            result.putInt("code", response.code());
            if (response.isSuccessful() && response.body() != null) {
                result.putString("data", response.body().string());
                result.putBoolean("status", true);
            }
        } catch (IOException | IllegalArgumentException e) {
            Log.d("HttpPoster", "post failed: " + url, e);
        }
        return result;
    }
}
