/*
 * String key constants, each value spelling its own property name.
 */
package com.hm.library.util

object ArgumentUtil {
    val URL = "URL"
    val TITLE = "TITLE"
    val ID = "ID"
    /**
     * Renamed on the JVM so it doesn't clash with the getter generated for ID.
     */
    @JvmName("getIDFn") fun getID() = ID
    val OBJ = "OBJ"
    val TYPE = "TYPE"
    val Order = "Order"
}
