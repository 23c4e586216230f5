// A stand-in for com.orhanobut.logger.Printer, written from the app's callers: formats the message
// (String.format when arguments are given; json pretty-printed) and hands it to every adapter
// whose isLoggable lets it through.
package com.orhanobut.logger;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Printer {
    private final List<LogAdapter> adapters;
    private final String tag;

    Printer(List<LogAdapter> adapters, String tag) {
        this.adapters = adapters;
        this.tag = tag;
    }

    public void d(Object object) { log(Log.DEBUG, null, String.valueOf(object)); }

    public void i(String message, Object... args) { log(Log.INFO, null, message, args); }

    public void w(String message, Object... args) { log(Log.WARN, null, message, args); }

    public void e(String message, Object... args) { log(Log.ERROR, null, message, args); }

    public void e(Throwable throwable, String message, Object... args) { log(Log.ERROR, throwable, message, args); }

    public void json(String json) {
        if (json == null || json.trim().isEmpty()) {
            d("Empty/Null json content");
            return;
        }
        String text = json.trim();
        // Text that is not valid JSON, or starts with neither brace nor bracket, is logged
        // unchanged at debug level, where the library logs an error instead.
        try {
            if (text.startsWith("{")) text = new JSONObject(text).toString(2);
            else if (text.startsWith("[")) text = new JSONArray(text).toString(2);
        } catch (JSONException ignored) {
        }
        log(Log.DEBUG, null, text);
    }

    private void log(int priority, Throwable throwable, String message, Object... args) {
        String text = message == null ? "null" : message;
        if (args != null && args.length > 0) {
            try {
                text = String.format(text, args);
            } catch (RuntimeException ignored) {
            }
        }
        if (throwable != null) text = text + " : " + Log.getStackTraceString(throwable);
        for (LogAdapter adapter : adapters) {
            if (adapter.isLoggable(priority, tag)) adapter.log(priority, tag, text);
        }
    }
}
