// A stand-in for the Aliyun OSS Android SDK, written from the app's callers (com/hm/aliyun/oss/OSSController.kt).
// A finished delete (carries nothing).
package com.alibaba.sdk.android.oss.model;

public class DeleteObjectResult {
}
