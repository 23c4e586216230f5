package com.ralnevan.chujian.http

/**
 * A points exchange record.
 */
data class IntegralExchange(
    var integral: Int = 0,
    var content: String? = null,
    var num: Int = 0,
    var pictureUrl: String? = null
)
