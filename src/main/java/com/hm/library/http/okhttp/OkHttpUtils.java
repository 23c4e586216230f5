/*
 * Keeps one OkHttpClient for the process: the client given to initClient, or else a default client
 * created on first use. It also hands out a fresh builder for each GET or POST request.
 */
package com.hm.library.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.hm.library.http.okhttp.builder.OkHttpRequestBuilder;

import okhttp3.OkHttpClient;

/**
 * Holds the shared OkHttpClient and starts request builders.
 */
public class OkHttpUtils {
    private static OkHttpClient mOkHttpClient;
    private static Handler mainHandler;

    public static synchronized OkHttpClient initClient(OkHttpClient client) {
        mOkHttpClient = client;
        return mOkHttpClient;
    }

    public static synchronized OkHttpClient getmOkHttpClient() {
        // A later initClient call replaces this client for all callers that come after it.
        if (mOkHttpClient == null) mOkHttpClient = new OkHttpClient();
        return mOkHttpClient;
    }

    public static OkHttpRequestBuilder<?> get() {
        return new OkHttpRequestBuilder.Default("GET", false);
    }

    public static OkHttpRequestBuilder<?> post(boolean isJson) {
        return new OkHttpRequestBuilder.Default("POST", isJson);
    }

    /** Runs r on the main thread (callbacks are delivered there). */
    public static void runOnMain(Runnable r) {
        synchronized (OkHttpUtils.class) {
            // The main-thread handler is created once, under the class lock. Each runnable is
            // queued on the main looper and runs later, never inline.
            if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(r);
    }
}
