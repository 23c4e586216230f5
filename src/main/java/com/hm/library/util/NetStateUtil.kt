package com.hm.library.util

import android.content.Context
import java.net.NetworkInterface

/**
 * MAC address of the device's wlan0 (or, with anyInterface, any interface), "unknown" when none.
 */
object NetStateUtil {
    fun getMac(context: Context, anyInterface: Boolean = true): String {
        try {
            val list = NetworkInterface.getNetworkInterfaces()?.toList() ?: return "unknown"
            val ifs = list.filter { it.name.equals("wlan0", true) } + if (anyInterface) list else emptyList()
            for (nif in ifs) {
                val mac = nif.hardwareAddress ?: continue
                if (mac.isEmpty()) continue
                return mac.joinToString(":") { "%02x".format(it) }
            }
        } catch (e: Exception) {
        }
        return "unknown"
    }
}
