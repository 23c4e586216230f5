/*
 * Collects one request's data in insertion-ordered maps, so putting the same key again replaces
 * its value but keeps its first position. build turns these into an okhttp Request wrapped in a
 * RequestCall. The self-typed generic lets chained calls return the concrete builder.
 */
package com.hm.library.http.okhttp.builder;

import com.hm.library.http.okhttp.request.RequestCall;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Collects url, headers and params of one request; GET puts the params in the query, POST in a
 * JSON body (isJson) or a form body.
 */
public abstract class OkHttpRequestBuilder<T extends OkHttpRequestBuilder<T>> {
    protected String url;
    protected final Map<String, String> headers = new LinkedHashMap<>();
    protected final Map<String, String> params = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public T url(String url) {
        this.url = url;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T addHeader(String key, String value) {
        // A null key or value drops the header.
        if (key != null && value != null) headers.put(key, value);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T addParams(String key, String value) {
        // A null value becomes an empty string, so the key is still sent (for example "name="); a
        // null key is dropped.
        if (key != null) params.put(key, value == null ? "" : value);
        return (T) this;
    }

    public abstract RequestCall build();

    /** The builder returned by OkHttpUtils.get() and post(isJson). */
    public static class Default extends OkHttpRequestBuilder<Default> {
        private final String method;
        private final boolean isJson;

        public Default(String method, boolean isJson) {
            this.method = method;
            this.isJson = isJson;
        }

        @Override
        public RequestCall build() {
            Request.Builder rb = new Request.Builder();
            for (Map.Entry<String, String> h : headers.entrySet()) rb.header(h.getKey(), h.getValue());
            // Only "GET" is special: any other method string is sent as a POST.
            if ("GET".equals(method)) {
                // HttpUrl.get throws on a malformed url. Params are appended to any query already
                // in the url: "…?a=1" with param b=2 gives "…?a=1&b=2".
                HttpUrl.Builder ub = HttpUrl.get(url).newBuilder();
                for (Map.Entry<String, String> p : params.entrySet()) ub.addQueryParameter(p.getKey(), p.getValue());
                rb.url(ub.build()).get();
            } else {
                RequestBody body;
                if (isJson) {
                    // Every value is a string, so params {n: "3"} become the body {"n":"3"}, never
                    // a JSON number.
                    body = RequestBody.create(MediaType.get("application/json; charset=utf-8"), new JSONObject(params).toString());
                } else {
                    FormBody.Builder fb = new FormBody.Builder();
                    for (Map.Entry<String, String> p : params.entrySet()) fb.add(p.getKey(), p.getValue());
                    body = fb.build();
                }
                rb.url(url).post(body);
            }
            return new RequestCall(rb.build());
        }
    }
}
