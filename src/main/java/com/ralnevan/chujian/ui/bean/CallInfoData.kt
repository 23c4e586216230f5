package com.ralnevan.chujian.ui.bean

import java.io.Serializable

/**
 * One call as the call screens pass it around (intent extra ArgumentUtil.OBJ).
 * isCaller: this side started it; initer: the caller's uid; callee: the called uids.
 * Fields are plain for the Java readers (ChatLocalData).
 */
class CallInfoData(
    ssid: String?,
    initiative: Boolean,
    @JvmField var type: Int,
    @JvmField var initer: Int = 0,
    callee: Array<out Int?>? = null
) : Serializable {
    @JvmField var ssid: String = ssid ?: ""
    @JvmField var isCaller: Boolean = initiative
    @JvmField var callee: Array<Int?>? = callee?.let { c -> Array(c.size) { c[it] } }

    @JvmField var from_uid: Int = 0
    @JvmField var from_name: String? = null
    @JvmField var from_head: String? = null
    @JvmField var to_uid: Int = 0
    @JvmField var to_name: String? = null
    @JvmField var to_head: String? = null
    @JvmField var call_price: Int = 0

    /** The last call message type seen (MessageType.TYPE_CALL_*). */
    @JvmField var current_status: Int = 0
    /** Talk time in seconds, from the server at the end. */
    @JvmField var chat_time: Int = 0

    fun setCallFrom(uid: Int, name: String?, head: String?) {
        from_uid = uid
        from_name = name
        from_head = head
    }

    fun setCallTo(uid: Int, name: String?, head: String?, price: Int) {
        to_uid = uid
        to_name = name
        to_head = head
        call_price = price
    }

    /** A multi-call the server has matched: I am the caller of the given callees. */
    fun setInOut(myUid: Int, calleeIds: Array<Int>) {
        initer = myUid
        callee = Array(calleeIds.size) { calleeIds[it] }
        isCaller = true
    }
}
