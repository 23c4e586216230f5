package com.ralnevan.chujian.app

object AppCode {

    val NO_MORE = -11

    val OSS_InvalidAccessKeyId = "InvalidAccessKeyId"

    val public_roomId = 1000


    /**
     * These keys end with the current uid, so each account keeps separate values. For example, uid
     * 42 gives "lastSystemMessage_42". A key built before the uid changes will not match one built
     * after.
     */
    fun getLastSystemMessage(): String {
        return "lastSystemMessage_" + App.getInstance().uid
    }

    fun getLastServiceMessage(): String {
        return "lastServiceMessage_" + App.getInstance().uid
    }

    fun getLastCallMissed(): String {
        return "lastCallMissed_" + App.getInstance().uid
    }

    fun getCountSystemMessage(): String {
        return "countSystemMessage_" + App.getInstance().uid
    }

    fun getCountServiceMessage(): String {
        return "countServiceMessage_" + App.getInstance().uid
    }

    fun getCountCallMissed(): String {
        return "countCallMissed_" + App.getInstance().uid
    }

    fun getJoinedChatRoomId(): String {
        return "joinedChatRoomId_" + App.getInstance().uid
    }

    fun getAutoExitRoomId(): String {
        return "autoExitRoomId_" + App.getInstance().uid
    }

    fun getKey_youth_code(): String {
        return "key_youth_code_" + App.getInstance().uid
    }

    val Agent_Official = 1


    val Agent_HuaWei = 2
    val Agent_Vivo = 3
    val Agent_Oppo = 4
    val Agent_XiaoMi = 5
    val Agent_Ali = 6

    val default_gag_time = 7200

    /**
     * Maps App.getDefaultAgent() to a display name. Any value outside the Agent_ constants above
     * falls back to the generic name.
     */
    fun getAgentName(): String {
        return when (App.getDefaultAgent()) {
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
