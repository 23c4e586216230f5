// A stand-in for com.orhanobut.logger.LogAdapter, written from the app's callers.
package com.orhanobut.logger;

public interface LogAdapter {
    boolean isLoggable(int priority, String tag);

    void log(int priority, String tag, String message);
}
