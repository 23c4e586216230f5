package com.hm.library.http.okhttp.request;

/**
 * Told how many bytes of a response body have been read.
 */
public interface ProgressResponseListener {
    void onReponseProgress(long bytesRead, long contentLength, boolean done);
}
