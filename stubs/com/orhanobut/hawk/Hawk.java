// A stand-in for com.orhanobut.hawk.Hawk, written from the app's callers: a persistent typed
// key-value store. Each value is kept in SharedPreferences as "<class name>@<Gson JSON>" and read
// back as an instance of the class that was put.
package com.orhanobut.hawk;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

public final class Hawk {
    private static final Gson gson = new Gson();
    private static SharedPreferences prefs;

    private Hawk() { }

    public static HawkBuilder init(Context context) { return new HawkBuilder(context); }

    public static final class HawkBuilder {
        private final Context context;

        HawkBuilder(Context context) { this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context; }

        public void build() { prefs = context.getSharedPreferences("Hawk2", Context.MODE_PRIVATE); }
    }

    private static SharedPreferences prefs() {
        if (prefs == null) throw new IllegalStateException("Hawk is not built. Call Hawk.init(context).build()");
        return prefs;
    }

    public static <T> boolean put(String key, T value) {
        if (value == null) return delete(key);
        // The value is saved as plain text here, while Hawk by default encrypts each value before
        // it is stored.
        return prefs().edit().putString(key, value.getClass().getName() + "@" + gson.toJson(value)).commit();
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(String key) {
        String stored = prefs().getString(key, null);
        if (stored == null) return null;
        int at = stored.indexOf('@');
        try {
            Class<?> type = Class.forName(stored.substring(0, at), true, Hawk.class.getClassLoader());
            return (T) gson.fromJson(stored.substring(at + 1), type);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    public static boolean delete(String key) { return prefs().edit().remove(key).commit(); }

    public static boolean deleteAll() { return prefs().edit().clear().commit(); }
}
