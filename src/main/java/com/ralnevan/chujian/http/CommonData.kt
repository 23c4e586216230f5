/*
 * Holds call amounts and a type code that get_typeStr turns into a message.
 */
package com.ralnevan.chujian.http

class CommonData {

    var money: Int = 0
    var cost: Int = 0
    var callPrice: Int = 0
    var type: Int = 0

    /**
     * Codes 1 to 5 get fixed messages; any other code, including the default 0, gets an empty
     * string.
     */
    fun get_typeStr(): String {
        return when (type) {
            1 -> "接听状态有误"
            2 -> "数据异常"
            3 -> "对方已挂断"
            4 -> "通话异常"
            5 -> "余额不足"
            else -> ""
        }
    }
}
