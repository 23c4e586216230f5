package com.ralnevan.chujian.http

/**
 * A row of the user lists (nearby, follows, fans, blocks). status: 0 online, 1 quiet, 2 busy.
 */
data class FriendListData(
    var uid: Int = 0,
    var userId: Int = 0,
    var nickName: String? = null,
    var nickname: String? = null,
    var headUrl: String? = null,
    var sex: Int = 0,
    var status: Int = 0,
    var recommend: Int = 0,
    var cityCode: String? = null,
    var isConcern: Int = 0
) {
    val _uid: Int get() = if (uid > 0) uid else userId
    val _nickName: String get() = if (!nickName.isNullOrEmpty()) nickName!! else nickname ?: ""

    fun get_nickNameShort(): String = if (_nickName.length > 6) _nickName.take(6) + "…" else _nickName
}
