/*
 * Sends a back key press from a new thread. It tries Instrumentation first, then a shell "input
 * keyevent" command, and finishes the activity only if both throw.
 */
package com.hm.library.base

import android.app.Instrumentation
import android.view.KeyEvent
import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlin.concurrent.thread

suspend fun CoroutineScope.baseActivityOnCreate(activity: BaseActivity, view: View) {
    //一，关于点击返回按钮
    //同步发送按键 在新线程中执行
    thread {
        try {
            //1,模拟返回键
            val inst = Instrumentation()
            inst.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK)
        } catch (e: Exception) {
            e.printStackTrace()
            try {
                //2,通过 shell 命令发送返回键
                val runtime = Runtime.getRuntime()
                runtime.exec("input keyevent " + KeyEvent.KEYCODE_BACK)
            } catch (e1: Exception) {
                // finish() is reached on this background thread.
                e1.printStackTrace()
                //3,关闭当前activity
                activity.finish()
            }
        }
    }
}
