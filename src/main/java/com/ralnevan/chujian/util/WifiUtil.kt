package com.ralnevan.chujian.util

import android.content.Context
import android.net.wifi.WifiManager

/**
 * Wi-Fi switch, used to fall back to mobile data for the carrier one-key login.
 */
object WifiUtil {
    /** Returns whether the switch was accepted. */
    fun switchWifi(context: Context, enable: Boolean): Boolean {
        val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return false
        return try {
            @Suppress("DEPRECATION")
            wifi.setWifiEnabled(enable)
        } catch (e: Exception) {
            false
        }
    }
}
