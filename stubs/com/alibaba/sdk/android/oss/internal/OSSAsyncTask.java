// A stand-in for the Aliyun OSS Android SDK, written from the app's callers (com/hm/aliyun/oss/OSSController.kt).
// The handle of an asynchronous request (the app only keeps it as a return value).
package com.alibaba.sdk.android.oss.internal;

import java.util.concurrent.Future;

public class OSSAsyncTask<Result> {
    private final Future<?> future;

    public OSSAsyncTask(Future<?> future) { this.future = future; }
}
