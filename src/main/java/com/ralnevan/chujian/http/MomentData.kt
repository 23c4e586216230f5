package com.ralnevan.chujian.http

/**
 * A moment. type 2 has no function button (no delete, no call); likes 1 means the viewer has praised it.
 * _photos holds the loaded picture paths and is not part of the JSON.
 */
data class MomentData(
    var mid: Int = 0,
    var uid: Int = 0,
    var sex: Int = 0,
    var nickname: String? = null,
    var headUrl: String? = null,
    var type: Int = 0,
    var content: String? = null,
    var pictureUrl: String? = null,
    var videoPrice: Int = 0,
    var cost: Int = 0,
    var createTime: String? = null,
    var authLevel: Int = 0,
    var likes: Int = 0,
    var praises: Int = 0,
    var incomes: Int = 0,
    @JvmField var is_fans: Int = 0,
    @JvmField var is_vip: Int = 0,
    @Transient var _photos: List<String>? = null
) {
    fun is_fans(): Int = is_fans
    fun is_vip(): Int = is_vip
}
