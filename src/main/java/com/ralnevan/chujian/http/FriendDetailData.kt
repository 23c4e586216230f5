package com.ralnevan.chujian.http

/**
 * Another user's profile header: prices and the viewer's follow/block relation.
 */
data class FriendDetailData(
    var nickname: String? = null,
    var headUrl: String? = null,
    var sex: Int = 0,
    var audioPrice: Int = 0,
    var videoPrice: Int = 0,
    var activeConcern: Int = 0,
    var activeBlock: Int = 0
)
