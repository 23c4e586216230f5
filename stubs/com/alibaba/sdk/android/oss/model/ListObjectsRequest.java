// A stand-in for the Aliyun OSS Android SDK, written from the app's callers (com/hm/aliyun/oss/OSSController.kt).
// Listing of the keys of a bucket under prefix; with a delimiter, keys that have the delimiter after
// the prefix are left out; at most maxKeys keys (100 when unset).
package com.alibaba.sdk.android.oss.model;

public class ListObjectsRequest {
    private final String bucketName;
    private String prefix, delimiter;
    private Integer maxKeys;

    public ListObjectsRequest(String bucketName) { this.bucketName = bucketName; }

    public String getBucketName() { return bucketName; }
    public String getPrefix() { return prefix; }
    public void setPrefix(String prefix) { this.prefix = prefix; }
    public Integer getMaxKeys() { return maxKeys; }
    public void setMaxKeys(Integer maxKeys) { this.maxKeys = maxKeys; }
    public String getDelimiter() { return delimiter; }
    public void setDelimiter(String delimiter) { this.delimiter = delimiter; }
}
