/*
 * Single-method callback that receives a possibly null result of type T.
 */
package com.hm.library.http

interface OnHMResponse<T> {

    fun onResponse(t: T?)
}
