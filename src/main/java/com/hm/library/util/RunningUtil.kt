package com.hm.library.util

import android.app.ActivityManager
import android.content.Context
import android.os.Process

/**
 * Name of the process this code runs in (":"-suffixed for secondary processes).
 */
object RunningUtil {
    fun getCurrentProcessName(context: Context): String {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
        am?.runningAppProcesses?.firstOrNull { it.pid == Process.myPid() }?.let { return it.processName }
        return context.applicationInfo?.processName ?: context.packageName
    }
}
