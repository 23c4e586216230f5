// A stand-in for com.fanjun.keeplive.config.KeepLiveService, written from the app's callers: the
// work a kept-alive service runs (see com.fanjun.keeplive.KeepLive).
package com.fanjun.keeplive.config;

public interface KeepLiveService {
    void onWorking();

    void onStop();
}
