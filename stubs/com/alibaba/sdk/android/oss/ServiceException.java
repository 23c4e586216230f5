// A stand-in for the Aliyun OSS Android SDK, written from the app's callers (com/hm/aliyun/oss/OSSController.kt).
// The storage endpoint answered with an error status. errorCode is "NoSuchKey" for a 404, else the
// HTTP status as text; rawMessage is the body of the answer.
package com.alibaba.sdk.android.oss;

public class ServiceException extends Exception {
    private final int statusCode;
    private final String errorCode;
    private final String rawMessage;

    public ServiceException(int statusCode, String message, String errorCode, String rawMessage) {
        super(message);
        this.statusCode = statusCode;
        this.errorCode = errorCode;
        this.rawMessage = rawMessage;
    }

    public int getStatusCode() { return statusCode; }
    public String getErrorCode() { return errorCode; }
    public String getRawMessage() { return rawMessage; }
}
