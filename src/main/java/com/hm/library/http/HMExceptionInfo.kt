/*
 * Contract for turning request failures into text and reacting to error models or error messages.
 */
package com.hm.library.http

interface HMExceptionInfo {
    fun onError(model: BaseModel)
    fun onError(message:String?)
    fun parseError(url: String, e: Exception): String

}
