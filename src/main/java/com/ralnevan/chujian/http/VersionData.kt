/*
 * Holds server version info and picks an update type by comparing the installed version index with
 * the latest and minimum valid indexes, using string flags only when no newer index exists.
 */
package com.ralnevan.chujian.http

import android.content.Context
import com.hm.library.expansion.then
import com.hm.library.util.DeviceInfoUtil

open class VersionData {
    open var buildHaveNewVersion: String? = null

    open var needForceUpdate: String? = null


    open var lastVersionName: String? = null
    open var lastVersionUrl: String? = null
    open var lastVersionIndex: Long = 0
    open var validVersionIndex: Long = 0
    open var lastVersionContent: String? = null
    open var lastVersionTitle: String? = null


    /**
     * (0)无版本更新，(1)普通更新，(2)强制更新
     */
    open fun updateType(context : Context) : Int {
        var versionType = 0
        val versionIndex = DeviceInfoUtil.getVersion(context)
        if (lastVersionIndex > versionIndex) {
            //有新版本
            versionType = (versionIndex >= validVersionIndex).then(1) ?: 2
        }
        // Flags count only as the exact string "true", and a forced flag wins over the plain
        // new-version flag.
        if (versionType == 0) {
            if (needForceUpdate == "true")
                return 2
            if (buildHaveNewVersion == "true")
                return 1
        }
        return versionType
    }
}
