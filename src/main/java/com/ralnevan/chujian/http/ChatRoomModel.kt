/*
 * Binds DataModel to ChatRoomData as its payload type and adds no members.
 */
package com.ralnevan.chujian.http

class ChatRoomModel : DataModel<ChatRoomData>() {}
