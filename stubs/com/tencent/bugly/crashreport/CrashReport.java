// A stand-in for Bugly's CrashReport, written from the app's caller (app/App.kt). Nothing is uploaded;
// the values given are recorded.
package com.tencent.bugly.crashreport;

import android.content.Context;

public class CrashReport {
    public static volatile String appId, userId;
    public static volatile boolean debugMode, developmentDevice;

    public static void initCrashReport(Context context, String appId, boolean debugMode) {
        CrashReport.appId = appId;
        CrashReport.debugMode = debugMode;
    }

    public static void setUserId(String userId) { CrashReport.userId = userId; }

    public static void setIsDevelopmentDevice(Context context, boolean isDevelopmentDevice) {
        developmentDevice = isDevelopmentDevice;
    }
}
