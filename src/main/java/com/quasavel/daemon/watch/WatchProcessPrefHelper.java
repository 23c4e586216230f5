package com.quasavel.daemon.watch;

/**
 * The work service class the watch process keeps alive (set by the app in that process).
 */
public final class WatchProcessPrefHelper {
    public static Class<?> mWorkServiceClass;

    private WatchProcessPrefHelper() {
    }
}
