package com.quasavel.daemon.work;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.quasavel.daemon.ForegroundNotificationUtils;

/**
 * A keep-alive work service (run in the app's ":work" process): in the foreground, it starts the
 * subclass's work when the subclass wants it and it is not yet running, and stops it when killed.
 */
public abstract class AbsWorkService extends Service {

    /** Whether the work is still wanted; false stops the service. */
    public abstract Boolean needStartWorkService();

    public abstract Boolean isWorkRunning();

    public abstract IBinder onBindService(Intent intent, Void alwaysNull);

    public abstract void onServiceKilled();

    public abstract void startWork();

    public abstract void stopWork();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!Boolean.TRUE.equals(needStartWorkService())) {
            stopWork();
            stopSelf();
            return START_NOT_STICKY;
        }
        ForegroundNotificationUtils.startForeground(this);
        if (!Boolean.TRUE.equals(isWorkRunning())) startWork();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        onStartCommand(intent, 0, 0);
        return onBindService(intent, null);
    }

    @Override
    public void onDestroy() {
        onServiceKilled();
        super.onDestroy();
    }
}
