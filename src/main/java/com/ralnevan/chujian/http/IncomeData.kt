package com.ralnevan.chujian.http

/**
 * A reward on a moment.
 */
data class IncomeData(
    var uid: Int = 0,
    var nickname: String? = null,
    var headUrl: String? = null,
    var createTime: String? = null
)
