package com.ralnevan.chujian.http

/**
 * Envelope whose "data" is an array of T.
 */
open class ListDataModel<T> : BaseModel() {
    var data: ArrayList<T>? = null
}
