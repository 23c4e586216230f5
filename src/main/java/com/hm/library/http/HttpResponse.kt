package com.hm.library.http

/**
 *
 * Http METHODOD 回调处理
 * 具体业务方法中继承该类
 */
abstract class HttpResponse<in T> {

    /**
     * T is declared in, so a handler written for a supertype can serve narrower response types.
     */
    fun onResponse(response: T?) {}

    fun onResponse(progress: Float, response: T?) {}

    fun onError(ex: Exception?, parse: String?) {}
}
