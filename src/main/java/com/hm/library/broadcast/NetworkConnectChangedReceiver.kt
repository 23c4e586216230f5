/*
 * Acts only on connectivity-change broadcasts. It logs the active network's type name, or "none"
 * when there is no active network or it is not connected.
 */
package com.hm.library.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.util.Log

/**
 * Registered by HMApp for CONNECTIVITY_ACTION; logs whether the device is online.
 */
class NetworkConnectChangedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // Any other action, or a null intent, is ignored.
        if (intent?.action != ConnectivityManager.CONNECTIVITY_ACTION) return
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val info = cm?.activeNetworkInfo
        Log.i("HMNetwork", "network: " + if (info != null && info.isConnected) info.typeName else "none")
    }
}
