package com.ralnevan.chujian.http

/**
 * An invited user and what they earned the inviter.
 */
data class InviteItem(
    var uid: Int = 0,
    var headUrl: String? = null,
    var times: String? = null,
    var cost: Int = 0
)
