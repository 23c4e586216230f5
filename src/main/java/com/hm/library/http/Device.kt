package com.hm.library.http

import java.io.Serializable

/**
 * The device record the server hands out; its token and serial go into every request header.
 */
class Device : Serializable {
    var token: String? = null
    var serial: String? = null
}
