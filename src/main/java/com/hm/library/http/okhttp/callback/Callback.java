package com.hm.library.http.okhttp.callback;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Request callback: parseNetworkResponse runs on the network thread, onResponse/onError/inProgress
 * on the main thread.
 */
public abstract class Callback<T> extends BaseCallback {

    public abstract T parseNetworkResponse(Response response, int id) throws Exception;

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(T response, int id);

    public void inProgress(float progress, long total, int id) {
    }
}
