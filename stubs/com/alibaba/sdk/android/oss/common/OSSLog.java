// A stand-in for the Aliyun OSS Android SDK, written from the app's callers (com/hm/aliyun/oss/OSSController.kt).
// Switchable log to System.out.
package com.alibaba.sdk.android.oss.common;

public class OSSLog {
    private static volatile boolean enabled;

    public static boolean isEnableLog() { return enabled; }
    public static void enableLog() { enabled = true; }
    public static void disableLog() { enabled = false; }

    public static void logInfo(String msg) {
        if (enabled) System.out.println("[OSS] " + msg);
    }
}
