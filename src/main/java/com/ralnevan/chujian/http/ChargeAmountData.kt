package com.ralnevan.chujian.http

/**
 * A recharge or VIP package; fileUrl and detail name images under sys/recharge/.
 */
data class ChargeAmountData(
    var id: Int = 0,
    var money: String? = null,
    var fileUrl: String? = null,
    var detail: String? = null
)
