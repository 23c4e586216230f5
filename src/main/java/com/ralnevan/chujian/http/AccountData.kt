package com.ralnevan.chujian.http

/**
 * A cash-out account: type 0 Alipay, 1 bank card.
 */
data class AccountData(
    var id: Int = 0,
    var type: Int = 0,
    var userName: String? = null,
    var account: String? = null
)
