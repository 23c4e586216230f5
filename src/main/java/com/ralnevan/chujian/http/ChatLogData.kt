package com.ralnevan.chujian.http

/**
 * A room history entry (only named by ChatLogListModel).
 */
class ChatLogData
