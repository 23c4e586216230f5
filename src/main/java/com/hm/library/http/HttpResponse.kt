/*
 * Callback base with empty default bodies, so subclasses override only the handlers they need,
 * including the progress variant.
 */
package com.hm.library.http

/**
 *
 * Http METHODOD 回调处理
 * 具体业务方法中继承该类
 */
abstract class HttpResponse<in T> {

    open fun onResponse(response: T?) {}

    open fun onResponse(progress: Float, response: T?) {}

    open fun onError(ex: Exception?, parse: String?) {}
}
