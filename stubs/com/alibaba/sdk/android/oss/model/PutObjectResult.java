// A stand-in for the Aliyun OSS Android SDK, written from the app's callers (com/hm/aliyun/oss/OSSController.kt).
// The stored object's ETag (upper-case MD5 hex of the body, as the storage endpoint answers it).
package com.alibaba.sdk.android.oss.model;

public class PutObjectResult {
    private final String eTag;

    public PutObjectResult(String eTag) { this.eTag = eTag; }

    public String getETag() { return eTag; }
}
