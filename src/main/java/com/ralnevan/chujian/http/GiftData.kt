package com.ralnevan.chujian.http

import java.io.Serializable

/**
 * A gift: catalogue entries carry id/name/price, gift-wall entries giftId/name/num.
 */
data class GiftData(
    var id: Int = 0,
    var giftId: Int = 0,
    var name: String? = null,
    var num: Int = 0,
    var price: Int = 0
) : Serializable
