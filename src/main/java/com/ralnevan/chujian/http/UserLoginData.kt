/*
 * Login result that also inherits version fields; valid needs a non-empty token and a userInfo
 * whose uid is above zero.
 */
package com.ralnevan.chujian.http

import android.text.TextUtils

/**
 * 登录结果类
 */
class UserLoginData : VersionData() {
    var token: String? = null
    var userInfo: UserInfo? = null
    val challn: String? = null
    var sysConfig: SysConfig? = null

    val valid: Boolean
        get() = !TextUtils.isEmpty(token) && null != userInfo && userInfo!!.uid > 0
}
