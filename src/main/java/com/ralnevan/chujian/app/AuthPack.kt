package com.ralnevan.chujian.app

/**
 * The beauty filter's authorisation bytes. None are shipped: the filter stand-in gets an empty pack.
 */
object AuthPack {
    fun recoverKeyBytes(): ByteArray = ByteArray(0)
}
