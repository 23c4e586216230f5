/*
 * Binds ListDataModel to nullable ChatRoomData, so list elements may be null.
 */
package com.ralnevan.chujian.http

class ChatRoomListModel : ListDataModel<ChatRoomData?>() {

}
