// A stand-in for the Aliyun OSS Android SDK, written from the app's callers (com/hm/aliyun/oss/OSSController.kt).
// Bytes sent (upload) or received (download) so far, called on the client's worker thread.
package com.alibaba.sdk.android.oss.callback;

public interface OSSProgressCallback<Request> {
    void onProgress(Request request, long currentSize, long totalSize);
}
