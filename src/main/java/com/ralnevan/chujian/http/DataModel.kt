package com.ralnevan.chujian.http

/**
 * Envelope whose payload sits under "data"; subclasses fix T so Gson can resolve it.
 */
open class DataModel<T> : BaseModel() {
    var data: T? = null
}
