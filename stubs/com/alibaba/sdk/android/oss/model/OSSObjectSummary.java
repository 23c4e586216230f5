// A stand-in for the Aliyun OSS Android SDK, written from the app's callers (com/hm/aliyun/oss/OSSController.kt).
// One key of a listing.
package com.alibaba.sdk.android.oss.model;

public class OSSObjectSummary {
    private final String key;

    public OSSObjectSummary(String key) { this.key = key; }

    public String getKey() { return key; }
}
