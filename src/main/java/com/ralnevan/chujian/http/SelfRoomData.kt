package com.ralnevan.chujian.http

/**
 * The user's own voice room: status 0 under review, 1 approved, 3 rejected.
 */
data class SelfRoomData(
    var status: Int = 0,
    var roomId: Int = 0,
    var roomName: String? = null,
    var groupId: Int = 0
)
