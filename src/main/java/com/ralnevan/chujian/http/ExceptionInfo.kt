/*
 * Turns request failures into log lines and message text; what parseError returns depends on
 * App.instance.debugMode.
 */
package com.ralnevan.chujian.http

import android.text.TextUtils
import com.orhanobut.logger.Logger
import com.ralnevan.chujian.app.App
import com.hm.library.http.HMExceptionInfo
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * HMRequest 错误信息输出接口回调，方便各自识别
 */
open class ExceptionInfo : HMExceptionInfo {
    override fun onError(message: String?) {

    }

    /**
     * Logs only the model's code, at error level.
     */
    override fun onError(model: com.hm.library.http.BaseModel) {
        Logger.e("HMRequest error code = ${model.code}")
    }



    override fun parseError(url: String, e: Exception): String {
        if (!App.instance.debugMode) return "网络不佳"
        // Every listed type is an IOException, so any IOException takes this branch, which adds
        // the url and, when present, the exception message on new lines. Other exceptions get a
        // longer text followed by the url.
        return if (e is ConnectException
            || e is UnknownHostException
            || e is SocketTimeoutException
            || e is IOException) {
            "网络不佳\n$url" + (if (TextUtils.isEmpty(e.message)) "" else "\n${e.message}")
        }
        else {
            "网络不佳，请稍后再试\n$url"
        }
    }

}
