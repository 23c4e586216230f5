package com.ralnevan.chujian.http

/**
 * A home-page popup or float: type 1 opens a recharge package, 2 a web page (see extra).
 */
data class HomePageDataInfo(
    var id: Int = 0,
    var type: Int = 0,
    var money: Int = 0,
    var imgUrl: String? = null,
    var extra: PopupExtraData? = null
)
