package com.ralnevan.chujian.http

/**
 * The app's response envelope: the library's code/msg plus the user-facing hint.
 */
open class BaseModel : com.hm.library.http.BaseModel() {
    var hint: String? = null
    @JvmName("getHintFn") fun getHint() = hint
}
