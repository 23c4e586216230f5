package com.ralnevan.chujian.config

/**
 * Chat-list kinds: a one-to-one chat or a text room.
 */
object ChatType {
    val biunique = 1
    val textRoom = 2
}
