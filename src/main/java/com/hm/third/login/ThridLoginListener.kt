/*
 * Callback that receives an ErrorCode value and an optional message describing it.
 */
package com.hm.third.login

/**
 * 说明：授权回调
 */
interface ThridLoginListener {
    fun onResult(code: Int, message: String? = null)
}
