// A stand-in for the Aliyun OSS Android SDK, written from the app's callers (com/hm/aliyun/oss/OSSController.kt).
// Download of bucket/key. xOssProcess (server-side image resize) is kept but not applied: the
// replacement storage endpoint returns the original bytes.
package com.alibaba.sdk.android.oss.model;

import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;

public class GetObjectRequest {
    private final String bucketName, objectKey;
    private OSSProgressCallback<GetObjectRequest> progressListener;
    private String xOssProcess;

    public GetObjectRequest(String bucketName, String objectKey) {
        this.bucketName = bucketName;
        this.objectKey = objectKey;
    }

    public String getBucketName() { return bucketName; }
    public String getObjectKey() { return objectKey; }
    public OSSProgressCallback<GetObjectRequest> getProgressListener() { return progressListener; }
    public void setProgressListener(OSSProgressCallback<GetObjectRequest> l) { progressListener = l; }
    public void setxOssProcess(String process) { xOssProcess = process; }
}
