// A stand-in for the OpenInstall SDK, written from the app's callers (app/App.kt, ui/activity/welcome/LogoActivity.kt).
// No install link exists here: the calls are recorded and answered with empty data (no channel, no
// custom data) through the main looper.
package com.fm.openinstall;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import com.fm.openinstall.listener.AppInstallAdapter;
import com.fm.openinstall.listener.AppWakeUpAdapter;
import com.fm.openinstall.model.AppData;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class OpenInstall {
    public static volatile boolean initialised;
    /** Intents given to getWakeUp, oldest first. */
    public static final List<Intent> WAKE_UP_INTENTS = new CopyOnWriteArrayList<>();

    public static boolean isMainProcess(Context context) { return true; }

    public static void init(Context context) { initialised = true; }

    public static void getWakeUp(Intent intent, AppWakeUpAdapter adapter) {
        WAKE_UP_INTENTS.add(intent);
        new Handler(Looper.getMainLooper()).post(() -> adapter.onWakeUp(new AppData()));
    }

    public static void getInstall(AppInstallAdapter adapter) {
        new Handler(Looper.getMainLooper()).post(() -> adapter.onInstall(new AppData()));
    }
}
