// A stand-in for com.orhanobut.logger.PrettyFormatStrategy, written from the app's callers:
// writes to android.util.Log under "<tag>-<sub tag>", with the thread name when asked.
package com.orhanobut.logger;

import android.util.Log;

public class PrettyFormatStrategy implements FormatStrategy {
    private final boolean showThreadInfo;
    private final String tag;

    private PrettyFormatStrategy(Builder builder) {
        showThreadInfo = builder.showThreadInfo;
        tag = builder.tag;
    }

    public static Builder newBuilder() { return new Builder(); }

    @Override
    public void log(int priority, String onceOnlyTag, String message) {
        String fullTag = onceOnlyTag == null || onceOnlyTag.isEmpty() || onceOnlyTag.equals(tag) ? tag : tag + "-" + onceOnlyTag;
        if (showThreadInfo) message = "Thread: " + Thread.currentThread().getName() + "\n" + message;
        Log.println(priority, fullTag, message);
    }

    public static class Builder {
        boolean showThreadInfo = true;
        int methodCount = 2;
        int methodOffset = 0;
        String tag = "PRETTY_LOGGER";

        public Builder showThreadInfo(boolean show) { showThreadInfo = show; return this; }

        /**
         * The method count and method offset are never read, so no box border or method call lines
         * surround the message, unlike Logger's pretty format.
         */
        public Builder methodCount(int count) { methodCount = count; return this; }

        public Builder methodOffset(int offset) { methodOffset = offset; return this; }

        public Builder tag(String tag) { this.tag = tag; return this; }

        public PrettyFormatStrategy build() { return new PrettyFormatStrategy(this); }
    }
}
