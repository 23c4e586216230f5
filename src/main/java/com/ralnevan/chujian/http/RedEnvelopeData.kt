/*
 * Holds one envelope entry; statusStr turns status codes into display labels.
 */
package com.ralnevan.chujian.http

class RedEnvelopeData {
    // 状态(1=待领取，2=已领取，3=已退回)
    var status = 1
    // 昵称
    var nickname: String? = null
    // 用户头像
    var headUrl: String? = null
    // 领取时间
    var updateTime: String? = null

    companion object {
        /**
         * Null or unknown codes, and 1 when showStatus1 is false, return default.
         */
        fun statusStr(status: Int?, default: String = "", showStatus1: Boolean = true) = when (status) {
            1 -> if (showStatus1) "待领取" else default
            2 -> "已领取"
            3 -> "已退回"
            else -> default
        }
    }
}
