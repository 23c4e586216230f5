/*
 * Keeps a background loop that re-initialises KmsgController whenever its isConnected flag is
 * false, inside a service driven by the keep-alive callbacks onWorking and onStop. Each onWorking
 * call interrupts any earlier loop and starts a new one, which is held in mThread so that stop and
 * onStop can interrupt it. Each pass also sends a status text to MainActivity's debug view. The
 * loop ends when App.isLogout becomes true or when the thread is interrupted.
 */
package com.ralnevan.chujian.app

import android.app.Service
import android.content.Intent
import android.os.IBinder

import com.fanjun.keeplive.config.KeepLiveService
import com.orhanobut.logger.Logger
import com.ralnevan.chujian.controller.KmsgController
import com.ralnevan.chujian.ui.activity.MainActivity
import com.ralnevan.chujian.util.DateUtil

class KmsgService : Service(), KeepLiveService {
    /**
     * Refers only to the latest polling thread; each onWorking call replaces it.
     */
    private var mThread: Thread? = null

    override fun onCreate() {
        super.onCreate()
        Logger.e("KmsgService onBind")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Logger.e("KmsgService onStartCommand")
        return super.onStartCommand(intent, 1, startId)
    }

    override fun onBind(intent: Intent?): IBinder? {
        Logger.e("KmsgService onBind")
        // Returning null means clients cannot bind to this service.
        return null
    }

    /**
     * Any exception from clearing the flag, interrupting the loop or stopping the service is
     * printed, not thrown.
     */
    fun stop() {
        try {
            Logger.e("KmsgService stop")
            KmsgController.isConnected = false
            mThread?.interrupt()
            stopSelf()
            stopForeground(true)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onWorking() {
        Logger.e("KmsgService onWorking")
        // Clearing the flag makes the new loop call init on its first pass.
        KmsgController.isConnected = false
        mThread?.interrupt()
        // Polls the connection state and re-initialises the controller while the user stays logged in
        val thread: Thread = object : Thread() {
            override fun run() {
                try {
                    while (!App.isLogout) {
                        val RS = """
                            每10秒会自动刷新
                            ${DateUtil.timeShort(System.currentTimeMillis())}
                            KmsgController
                            uid:${App.instance.uid}
                            isConnected :${KmsgController.isConnected}
                            """.trimIndent()
                        if (!KmsgController.isConnected) {
                            Logger.e(RS)
                        }
                        MainActivity.instance?.debug(RS)
                        if (!KmsgController.isConnected) KmsgController.init(App.instance.userLoginData?.sysConfig)
                        // An interrupt during this sleep throws InterruptedException, which the
                        // catch below handles, ending the loop.
                        sleep(5000)
                    }
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }
        }
        mThread = thread
        thread.start()
    }

    override fun onStop() {
        Logger.e("KmsgService onStop")
        try {
            mThread?.interrupt()
        } catch (ignored: java.lang.Exception) {
        }
    }

}
