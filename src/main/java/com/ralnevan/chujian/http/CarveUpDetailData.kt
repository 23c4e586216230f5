package com.ralnevan.chujian.http

/**
 * The diamond split event; text is a countdown in seconds or a state label, is_satisfy 1 or 2.
 */
data class CarveUpDetailData(
    var num: Int = 0,
    var black: String? = null,
    var white: String? = null,
    var text: String? = null,
    var is_satisfy: Int = 0,
    var sex: Int = 0,
    var type: Int = 0,
    var category: Int = 0
)
