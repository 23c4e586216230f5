/*
 * One withdrawal record whose derived properties turn raw codes and time into display text and
 * colour.
 */
package com.ralnevan.chujian.http

import com.ralnevan.chujian.util.DateUtil

class WithdrawData {
    var createTime: Long = 9   //提现时间，单位s
    var money: Int = 0        //提现数量
    var drawMethod: Int = 0        //提现方式，0-支付宝，1-银行卡
    var status: Int = 0        //0-待审，1-审核成功，2-审核失败，3-提现成功，4-提现失败

    /**
     * createTime is in seconds, so it is multiplied by 1000 before formatting.
     */
    val _createTime: String
        get() = DateUtil.timeFull((createTime * 1000).toLong())

    /**
     * Any value other than 1 shows the first label, not only 0.
     */
    val _drawMethod: String
        get() = if (drawMethod == 1) {
            "银行卡"
        } else {
            "支付宝"
        }

    val _status: String
        get() = when (status) {
            0 -> "等待审核"
            1 -> "审核成功"
            2 -> "审核失败"
            3 -> "提现成功"
            4 -> "提现失败"
            else -> ""
        }

    /**
     * Successes 1 and 3 share one colour, failures 2 and 4 another, and every other code a third.
     */
    val _statusColor: String
        get() = when (status) {
            1, 3 -> "#40ADFD"
            2, 4 -> "#F12C2C"
            else -> "#F3D062"
        }
}
