package com.hm.library.http.okhttp.callback

import okhttp3.Response
import okhttp3.ResponseBody

/**
 * Kotlin root of Callback: lets callbacks read `response.body` as a property on okhttp 3.
 */
abstract class BaseCallback {
    val Response.body: ResponseBody? get() = body()
}
