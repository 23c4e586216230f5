// A stand-in for com.orhanobut.logger.AndroidLogAdapter, written from the app's callers.
package com.orhanobut.logger;

public class AndroidLogAdapter implements LogAdapter {
    private final FormatStrategy formatStrategy;

    /**
     * Logger's own adapter throws on a null strategy, while this stub does not.
     */
    public AndroidLogAdapter(FormatStrategy formatStrategy) { this.formatStrategy = formatStrategy; }

    @Override
    public boolean isLoggable(int priority, String tag) { return true; }

    @Override
    public void log(int priority, String tag, String message) { formatStrategy.log(priority, tag, message); }
}
