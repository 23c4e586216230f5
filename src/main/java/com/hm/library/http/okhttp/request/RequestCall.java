/*
 * Wraps one OkHttp Request so it can be sent asynchronously, with optional per-call timeouts,
 * resends on failure and reports of response-body progress. The timeout setters only store values.
 * execute applies them to a builder derived from OkHttpUtils' shared client, then hands that
 * client to enqueue. Every error from the OkHttp callback in enqueue goes through fail, which
 * either calls enqueue again with one fewer retry or passes the error to the caller's Callback, so
 * every attempt uses the same client and listener. The canceled flag and the current call are both
 * volatile, because cancel can run on a different thread from OkHttp's callbacks.
 */
package com.hm.library.http.okhttp.request;

import com.hm.library.http.okhttp.OkHttpUtils;
import com.hm.library.http.okhttp.callback.Callback;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * One built request: timeouts, then execute (asynchronous, retried up to retryNum more times on
 * failure). hasResponse is set by the caller's callback once it has an answer.
 */
public class RequestCall {
    private final Request request;
    /**
     * A value of 0 (the default) or below leaves the shared client's timeout as it is; see
     * execute.
     */
    private long connTimeOut, readTimeOut, writeTimeOut;
    /**
     * Replaced by enqueue on each attempt, so cancel reaches whichever attempt is in flight.
     */
    private volatile Call call;
    /**
     * Once set, no further attempt is enqueued and fail reports nothing.
     */
    private volatile boolean canceled;
    public boolean hasResponse;

    public RequestCall(Request request) {
        this.request = request;
    }

    public RequestCall connTimeOut(long ms) { connTimeOut = ms; return this; }

    public RequestCall readTimeOut(long ms) { readTimeOut = ms; return this; }

    public RequestCall writeTimeOut(long ms) { writeTimeOut = ms; return this; }

    public void setHasResponse(boolean hasResponse) { this.hasResponse = hasResponse; }

    public boolean hasResponsed() { return hasResponse; }

    public Request getRequest() { return request; }

    /**
     * The flag is set before cancelling, so a failure that call.cancel() triggers finds canceled
     * true in fail and reports nothing.
     */
    public void cancel() {
        canceled = true;
        if (call != null) call.cancel();
    }

    public <T> void execute(Callback<T> callback) {
        execute(callback, 0, null);
    }

    public <T> void execute(Callback<T> callback, int retryNum) {
        execute(callback, retryNum, null);
    }

    /**
     * retryNum counts extra attempts, so 2 means up to three sends in all. The builder changes
     * apply only to this call's copy of the client, not to the shared one.
     */
    public <T> void execute(final Callback<T> callback, final int retryNum, final ProgressResponseListener listener) {
        OkHttpClient.Builder b = OkHttpUtils.getmOkHttpClient().newBuilder();
        if (connTimeOut > 0) b.connectTimeout(connTimeOut, TimeUnit.MILLISECONDS);
        if (readTimeOut > 0) b.readTimeout(readTimeOut, TimeUnit.MILLISECONDS);
        if (writeTimeOut > 0) b.writeTimeout(writeTimeOut, TimeUnit.MILLISECONDS);
        // The network interceptor wraps the body of each attempt's response, so the listener sees
        // progress again on every retry as the body is read.
        if (listener != null) b.addNetworkInterceptor(chain -> {
            Response r = chain.proceed(chain.request());
            return r.newBuilder().body(progressBody(r.body(), listener)).build();
        });
        enqueue(b.build(), callback, retryNum, listener);
    }

    private <T> void enqueue(final OkHttpClient client, final Callback<T> callback, final int retriesLeft, final ProgressResponseListener listener) {
        // A cancel made between attempts stops the chain here.
        if (canceled) return;
        call = client.newCall(request);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                fail(client, c, e, callback, retriesLeft, listener);
            }

            @Override
            public void onResponse(Call c, Response response) {
                try {
                    // A non-success status becomes an IOException whose message is the body text,
                    // or the code if the body is empty, e.g. "request failed, response code: 404".
                    // It falls into the catch below and so can be retried.
                    if (!response.isSuccessful()) {
                        ResponseBody body = response.body();
                        String text = body == null ? "" : body.string();
                        throw new IOException(text.isEmpty() ? "request failed, response code: " + response.code() : text);
                    }
                    final T result = callback.parseNetworkResponse(response, 0);
                    // The callers' onResponse takes no null: an empty or unreadable body is an error, not resent.
                    if (result == null) {
                        fail(client, c, new IOException("empty or unreadable response"), callback, 0, listener);
                        return;
                    }
                    // Parsing runs on OkHttp's callback thread, and only the delivery of the
                    // result goes through runOnMain.
                    OkHttpUtils.runOnMain(() -> callback.onResponse(result, 0));
                } catch (Exception e) {
                    // Catches exceptions from the status check and from parsing; they are resent
                    // while retriesLeft is above 0.
                    fail(client, c, e, callback, retriesLeft, listener);
                } finally {
                    // Closes the response on every path, including after parseNetworkResponse has
                    // read it.
                    response.close();
                }
            }
        });
    }

    private <T> void fail(OkHttpClient client, final Call c, final Exception e, final Callback<T> callback, int retriesLeft, ProgressResponseListener listener) {
        // A call cancelled either by cancel or inside OkHttp gets neither a retry nor onError.
        if (canceled || c.isCanceled()) return;
        if (retriesLeft > 0) {
            // Reuses the same client, so the timeouts and the progress interceptor carry over. For
            // example, with retriesLeft 1, one more attempt is sent with 0 left.
            enqueue(client, callback, retriesLeft - 1, listener);
            return;
        }
        OkHttpUtils.runOnMain(() -> callback.onError(c, e, 0));
    }

    /**
     * Keeps the original length and media type, and wraps the source so every read reports the
     * running byte total.
     */
    private static ResponseBody progressBody(final ResponseBody body, final ProgressResponseListener listener) {
        if (body == null) return null;
        final long length = body.contentLength();
        final MediaType type = body.contentType();
        BufferedSource source = Okio.buffer(new ForwardingSource(body.source()) {
            long read = 0;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long n = super.read(sink, byteCount);
                // A result of -1 marks the end of the stream: nothing is added and done is passed
                // as true. The length passed on is -1 when the server gave none.
                read += n == -1 ? 0 : n;
                listener.onReponseProgress(read, length, n == -1);
                return n;
            }
        });
        return ResponseBody.create(type, length, source);
    }
}
