// A stand-in for com.orhanobut.logger.Logger, written from the app's callers: static front of a
// Printer that writes through the added LogAdapters to android.util.Log.
package com.orhanobut.logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Logger {
    private static final List<LogAdapter> adapters = new CopyOnWriteArrayList<>();
    private static final Printer printer = new Printer(adapters, null);

    private Logger() { }

    // An adapter of the same class replaces the earlier one, so a re-run set-up does not log twice.
    public static void addLogAdapter(LogAdapter adapter) {
        adapters.removeIf(a -> a.getClass() == adapter.getClass());
        adapters.add(adapter);
    }

    public static Printer t(String tag) { return new Printer(adapters, tag); }

    public static void d(Object object) { printer.d(object); }

    public static void i(String message, Object... args) { printer.i(message, args); }

    public static void e(String message, Object... args) { printer.e(message, args); }

    public static void e(Throwable throwable, String message, Object... args) { printer.e(throwable, message, args); }
}
