package com.ralnevan.chujian.config

import com.ralnevan.chujian.config.MessageType.TYPE_CALL_ANSWER_302
import com.ralnevan.chujian.config.MessageType.TYPE_CALL_END_303
import com.ralnevan.chujian.config.MessageType.TYPE_CALL_RINGING_301
import com.ralnevan.chujian.config.MessageType.TYPE_CALL_START_300
import com.ralnevan.chujian.config.MessageType.TYPE_CONFIRM_100
import com.ralnevan.chujian.config.MessageType.TYPE_EXPRESSION_202
import com.ralnevan.chujian.config.MessageType.TYPE_GIFT_203
import com.ralnevan.chujian.config.MessageType.TYPE_LOCATION_204
import com.ralnevan.chujian.config.MessageType.TYPE_RED_ENVELOPE_205
import com.ralnevan.chujian.config.MessageType.TYPE_SYSTEM_102
import com.ralnevan.chujian.config.MessageType.TYPE_TEXT_201

/**
 * Sets of message types the message code tests against (see MessageType).
 */
object MessageGroup {
    /** Types that get no receipt: a receipt itself. */
    val no_receipt = listOf(TYPE_CONFIRM_100)
    /** Types shown inside an open call screen. */
    val video_chat_array = listOf(TYPE_TEXT_201, TYPE_EXPRESSION_202, TYPE_GIFT_203)
    /** Call signalling; one stored row per call. */
    val call_array = listOf(TYPE_CALL_START_300, TYPE_CALL_RINGING_301, TYPE_CALL_ANSWER_302, TYPE_CALL_END_303)
    /** Types kept in the local message table and the chat list. */
    val cacha_array = listOf(TYPE_TEXT_201, TYPE_EXPRESSION_202, TYPE_GIFT_203, TYPE_LOCATION_204,
        TYPE_RED_ENVELOPE_205) + call_array
    /** Types not stored at all: everything else MessageType names. */
    val no_cache = listOf(MessageType.TYPE_RESOURCE_5, TYPE_CONFIRM_100, MessageType.TYPE_LOGUT_101, MessageType.TYPE_BULLET_103,
        MessageType.TYPE_ALERT_104, MessageType.TYPE_COST_105, MessageType.TYPE_NOTICE_106, MessageType.TYPE_ROOM_MANAGER_107,
        MessageType.TYPE_REQ_MIC_108)
    /** Senders that get counters instead of a chat-list row: the system and customer service. */
    val no_cache_chat_from = listOf("sys", MessageConfig.SERVICE_CHAT_ID.toString())

    /** The same sets as SQL lists for MessageDao. */
    val cache = cacha_array.joinToString(",")
    val call = call_array.joinToString(",")
}
