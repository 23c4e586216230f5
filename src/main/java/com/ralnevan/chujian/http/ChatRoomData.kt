/*
 * Describes one chat room with its host, user lists and counters.
 */
package com.ralnevan.chujian.http

class ChatRoomData {

    var roomId: Int = 0
    var groupId: Int = 0
    var roomName: String? = null
    var usrNum: Int = 0
    var host: ChatRoomHostData? = null
    var online: ArrayList<UserInfo>? = null
    var usrList: ArrayList<UserInfo>? = null
    var onMic: Int = 0
    var banned_time: Int = 0


    /**
     * Yields 1 when host is set and its hid is above zero, otherwise 0.
     */
    fun isHost(): Int { return if (host != null && host!!.hid > 0) 1 else 0 }
}
