/*
 * Carries call setup values; audioPrice defaults to 100 and the other numbers default to zero.
 */
package com.ralnevan.chujian.http

class CallInitData {
    var addr: Int? = 0
    var expression: Int? = 0
    var content: String? = null
    var callee: List<Int>? = null
    var usrList: List<UserInfo>? = null
    var authLevel: Int? = 0
    var text: Int? = 0
    var imgUrl: String? = null
    var balance: Int? = 0
    var audioPrice: Int = 100

    /**
     * A null or empty callee yields an empty array, never null.
     */
    fun get_calleeIds(): Array<Int> {
        return if (callee.isNullOrEmpty()) arrayOf() else callee!!.toTypedArray()
    }



}
