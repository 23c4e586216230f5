/*
 * Default HMExceptionInfo that turns request exceptions into user-facing text and logs out on
 * certain errors. Logout runs only when the application instance implements IAPP, and it always
 * passes false.
 */
package com.hm.library.http

import android.text.TextUtils
import com.hm.library.app.HMApp
import com.hm.library.app.IAPP
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

open class BaseExceptionInfo : HMExceptionInfo {
    /**
     * Any IOException, including the three other named types, gets the short poor-network text.
     * Every other exception gets the longer try-again-later text.
     */
    override fun parseError(url: String, e: Exception): String {
        /**
         * 请求失败的回调
         */
        return if (e is ConnectException
            || e is UnknownHostException
            || e is IOException
            || e is SocketTimeoutException
        ) {
            "网络不佳"
        } else {
            "网络不佳，请稍后再试"
        }
    }

    override fun onError(model: BaseModel) {
        if (model.code == 4000) {
            if (HMApp.getInstance() is IAPP) {
                (HMApp.getInstance() as IAPP).logout(false)
            }
        }
    }

    override fun onError(message: String?) {
        if (!TextUtils.isEmpty(message)) {
            if (message!!.contains("登录")) {
                if (HMApp.getInstance() is IAPP) {
                    (HMApp.getInstance() as IAPP).logout(false)
                }
            }
        }
    }

}
