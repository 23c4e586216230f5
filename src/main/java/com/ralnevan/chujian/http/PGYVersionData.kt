/*
 * Holds version details as nullable strings and converts them for callers. Each getter passes then
 * an emptiness test from TextUtils.isEmpty, which is true for null or zero-length text, together
 * with a value.
 */
package com.ralnevan.chujian.http

import android.text.TextUtils
import com.hm.library.expansion.then

open class PGYVersionData {
    // 服务端最新版本号
    var buildVersionNo: String? = null
    // 版本更新内容描述
    var buildUpdateDescription: String? = null
    // 最新版本名称
    var buildVersion: String? = null
    var buildBuildVersion: String? = null
    var forceUpdateVersion: String? = null
    // 强制更新的版本号
    var forceUpdateVersionNo: String? = null
    var needForceUpdate: String? = null
    var buildHaveNewVersion: String? = null
    // 安装包下载地址
    var downloadURL: String? = null
    // 下载地址的短链
    var buildShortcutUrl: String? = null

    /**
     * The string is parsed with toLong only when then returns null. Non-numeric text such as "1.2"
     * makes toLong throw NumberFormatException.
     */
    fun getLastVersionIndex() =
        then(TextUtils.isEmpty(buildVersionNo), 0L) ?: buildVersionNo!!.toLong()

    fun getLastVersionName() = then(!TextUtils.isEmpty(buildVersion), buildVersion)

    fun getLastVersionUrl() = then(!TextUtils.isEmpty(downloadURL), downloadURL)

    fun getLastVersionContent() =
        then(!TextUtils.isEmpty(buildUpdateDescription), buildUpdateDescription)

    fun getValidVersionIndex() =
        then(TextUtils.isEmpty(forceUpdateVersionNo), 0L) ?: forceUpdateVersionNo!!.toLong()
}
