/*
 * Holds app-wide constants: numeric codes, a table of agent ids with a label lookup, and per-user
 * key strings that are rebuilt from App.getInstance().uid.
 */
package com.ralnevan.chujian.app

object AppCode {

    val NO_MORE = -11

    val OSS_InvalidAccessKeyId = "InvalidAccessKeyId"

    val public_roomId = 1000

    /** Reply code of a room send that needs a subscription (VoiceRoomActivity.doSend); the replacement server never sends it. */
    val must_subscription = -12


    /**
     * This is a custom getter, not a stored value, so the key is rebuilt on every read and follows
     * the current uid. With uid 42 it returns "lastSystemMessage_42". The eight getters after it
     * build their keys the same way.
     */
    val lastSystemMessage: String get() {
        return "lastSystemMessage_" + App.getInstance().uid
    }

    val lastServiceMessage: String get() {
        return "lastServiceMessage_" + App.getInstance().uid
    }

    val lastCallMissed: String get() {
        return "lastCallMissed_" + App.getInstance().uid
    }

    val countSystemMessage: String get() {
        return "countSystemMessage_" + App.getInstance().uid
    }

    val countServiceMessage: String get() {
        return "countServiceMessage_" + App.getInstance().uid
    }

    val countCallMissed: String get() {
        return "countCallMissed_" + App.getInstance().uid
    }

    val joinedChatRoomId: String get() {
        return "joinedChatRoomId_" + App.getInstance().uid
    }

    val autoExitRoomId: String get() {
        return "autoExitRoomId_" + App.getInstance().uid
    }

    val key_youth_code: String get() {
        return "key_youth_code_" + App.getInstance().uid
    }

    /**
     * agentName compares App.defaultAgent against these ids, and ids 1 through 6 each map to
     * exactly one label.
     */
    val Agent_Official = 1


    val Agent_HuaWei = 2
    val Agent_Vivo = 3
    val Agent_Oppo = 4
    val Agent_XiaoMi = 5
    val Agent_Ali = 6

    val default_gag_time = 7200

    /**
     * Any defaultAgent value outside 1..6, including an unset one, falls through to the else
     * label.
     */
    val agentName: String get() {
        return when (App.defaultAgent) {
            Agent_Official -> "官方"
            Agent_HuaWei -> "华为"
            Agent_Vivo -> "Vivo"
            Agent_Oppo -> "Oppo"
            Agent_XiaoMi -> "小米"
            Agent_Ali -> "阿里"
            else -> "其它"
        }
    }
}
