// A stand-in for the Aliyun OSS Android SDK, written from the app's callers (com/hm/aliyun/oss/OSSController.kt).
// A local failure (network, file): the request never got an answer from the storage endpoint.
package com.alibaba.sdk.android.oss;

public class ClientException extends Exception {
    public ClientException(String message, Throwable cause) { super(message, cause); }
}
