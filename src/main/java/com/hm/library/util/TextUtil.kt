package com.hm.library.util

/**
 * Null-safe emptiness test.
 */
object TextUtil {
    fun isEmpty(text: CharSequence?): Boolean = text == null || text.isEmpty()
}
