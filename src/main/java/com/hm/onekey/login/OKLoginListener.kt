package com.hm.onekey.login

/**
 * The controller reports every success as 0, and each failure with the SDK code or innerCode.
 */
interface OKLoginListener {

    /**
     * @param code = 0为成功，其余为具体请求失败的错误码
     * @param msg 不为空时有意义
     */
    fun onResult(code: Int, msg: String? = "")
}
