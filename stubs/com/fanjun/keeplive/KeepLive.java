// A stand-in for com.fanjun.keeplive.KeepLive, written from the app's callers: startWork starts the
// app's KeepLiveService work (onWorking) at once, after stopping (onStop) an earlier different one. No foreground service,
// wake lock or silent music is used here.
package com.fanjun.keeplive;

import android.app.Application;

import com.fanjun.keeplive.config.KeepLiveService;

public final class KeepLive {
    private static KeepLiveService service;

    private KeepLive() { }

    public static void startWork(Application application, KeepLiveService keepLiveService) {
        if (service != null && service != keepLiveService) service.onStop();
        service = keepLiveService;
        keepLiveService.onWorking();
    }
}
