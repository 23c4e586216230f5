package com.ralnevan.chujian.http

/**
 * A room's host; hid 0 means the room has no host.
 */
data class ChatRoomHostData(
    var hid: Int = 0,
    var nickName: String? = null,
    var headUrl: String? = null,
    var sex: Int = 0,
    var vip: Int = 0
) {
    val isVip: Int get() = vip
}
