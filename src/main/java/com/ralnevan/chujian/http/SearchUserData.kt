package com.ralnevan.chujian.http

/**
 * A search result with the viewer's follow and block relation.
 */
data class SearchUserData(
    var searchId: Int = 0,
    var nickname: String? = null,
    var headUrl: String? = null,
    var sex: Int = 0,
    @JvmField var is_vip: Int = 0,
    @JvmField var isFollow: Int = 0,
    @JvmField var isBlack: Int = 0
) {
    fun is_vip(): Int = is_vip
    fun isFollow(): Int = isFollow
    fun setFollow(follow: Int) { isFollow = follow }
    fun isBlack(): Int = isBlack
}
