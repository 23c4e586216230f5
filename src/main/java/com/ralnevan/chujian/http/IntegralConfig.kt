package com.ralnevan.chujian.http

/**
 * A points-shop item; pictureUrl names sys/mall/{pictureUrl}.png.
 */
data class IntegralConfig(
    var integral_id: Int = 0,
    var price: Int = 0,
    var content: String? = null,
    var pictureUrl: String? = null
)
