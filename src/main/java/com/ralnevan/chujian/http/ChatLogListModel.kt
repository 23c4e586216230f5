/*
 * Binds ListDataModel to ChatLogData as its element type and adds no members.
 */
package com.ralnevan.chujian.http

class ChatLogListModel : ListDataModel<ChatLogData>() {}
