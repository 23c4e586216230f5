/*
 * Holds the room list and the user's own room; the current room is taken as the first list entry.
 */
package com.ralnevan.chujian.http

class VoiceRoomData {
    var roomList: List<ChatRoomData>? = null                    //房间列表
    var selfRoom: SelfRoomData? = null                          //我的房间
    var currRoom :Int = 0                          //当前房间
    /**
     * Exposes the same lookup as a property under a distinct JVM getter name.
     */
    @get:JvmName("currRoomDataProperty") val _currRoomData: ChatRoomData? get() = get_currRoomData()

    fun get_currRoomData():ChatRoomData?{
        try {
            // A null or empty list gives null.
            return if (roomList==null||roomList?.size==0){
                null
            } else {//先只处理一个房间,所以默认获取第一个
                roomList?.get(0)
            }
        } catch (e: Exception) {
            return null
        }
    }
}
