/*
 * Integer result codes for login callbacks: zero means success, negative values mean failures.
 */
package com.hm.third.login

object ErrorCode {
    //code = 0
    val OK = 0

    //code = -100
    val PARAMS_INVALID = -100

    //code = -101
    val SDK_FAILED = -101

    /**
     * 用户取消
     */
    val ERR_USER_CANCEL = -2

    /**
     * 授权拒绝
     */
    val AUTH_DENIED = -4
}
