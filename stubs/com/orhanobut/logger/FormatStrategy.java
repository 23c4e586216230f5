// A stand-in for com.orhanobut.logger.FormatStrategy, written from the app's callers.
package com.orhanobut.logger;

public interface FormatStrategy {
    void log(int priority, String tag, String message);
}
