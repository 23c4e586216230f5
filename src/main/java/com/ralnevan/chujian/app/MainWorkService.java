/*
 * Runs a repeating background loop on top of the daemon's work-service base: startWork subscribes
 * to a 5-second RxJava interval that reconnects KmsgController while login data exists, and
 * stopWork or any failure disposes it. The Disposable is the shared state that isWorkRunning reads
 * and stopWork disposes; disposal triggers saveData, which also runs when the service is killed.
 */
package com.ralnevan.chujian.app;

import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.util.Log;

import com.quasavel.daemon.work.AbsWorkService;
import com.ralnevan.chujian.controller.KmsgController;
import com.ralnevan.chujian.util.DateUtil;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

public class MainWorkService extends AbsWorkService {

    //是否 任务完成, 不再需要服务运行?
    @Override
    public Boolean needStartWorkService() {
        return true;
    }

    @Override
    public Boolean isWorkRunning() {
        // Running means a subscription exists and has not been disposed; before the first
        // startWork, mDisposable is null, so this is false.
        return mDisposable != null && !mDisposable.isDisposed();
    }

    @Override
    public IBinder onBindService(Intent intent, Void alwaysNull) {
        // The Handler takes the calling thread's Looper and has no handling of its own, so the
        // binder only lets clients bind.
        Messenger messenger = new Messenger(new Handler());
        return messenger.getBinder();
    }

    @Override
    public void onServiceKilled() {
        saveData();
        Log.d("wsh-daemon", "onServiceKilled --- 保存数据到磁盘");
    }

    //用来判定服务是否运行.
    private Disposable mDisposable;

    private long mSaveDataStamp = 0;

    @Override
    public void stopWork() {
        if(mDisposable!=null && !mDisposable.isDisposed())
            mDisposable.dispose();

        // When this call did the disposing, doOnDispose has already run saveData, so this repeat
        // usually falls within 3 seconds and skips the log.
        saveData();
    }

    @Override
    public void startWork() {
        Log.d("wsh-daemon", "检查磁盘中是否有上次销毁时保存的数据");
        // Ticks start 5 s after subscribing and repeat every 5 s on RxJava's default scheduler for
        // interval, so the handler runs off the main thread.
        mDisposable = Observable
                .interval(5, TimeUnit.SECONDS)
                .doOnDispose(() -> {
                    Log.d("wsh-daemon", " -- doOnDispose ---  取消订阅 .... ");
                    saveData();
                })
                .subscribe(count ->
                {
                    Log.d("wsh-daemon",
                            "count:" + count + "\n" + DateUtil.INSTANCE.timeShort(System.currentTimeMillis()) +
                                    "\nKmsgController\n" +
                                    "uid:" + App.instance.getUid() + "\n" +
                                    "isConnected :" + KmsgController.INSTANCE.isConnected()
                    );

                    try {
                        // Without login data there is nothing to connect for, so the loop ends
                        // itself.
                        if (App.instance.getUserLoginData() == null){
                            stopWork();
                            return;
                        }

                        if(!KmsgController.INSTANCE.isConnected()){
                            KmsgController.INSTANCE.init(App.instance.getUserLoginData().getSysConfig());
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                        // Any failure, including a failing init, ends the loop instead of retrying
                        // on the next tick.
                        stopWork();
                    }
                });
    }

    private void saveData() {
        long current = System.currentTimeMillis() / 1000;
        // Example: calls at 100 s and 101 s log only once because the gap is 1; the stamp still
        // moves on every call, so calls 2 s apart keep the log suppressed.
        if (Math.abs(mSaveDataStamp - current) >= 3) {
            Log.d("wsh-daemon", "保存数据到磁盘。");
        }
        mSaveDataStamp = current;
    }
}
