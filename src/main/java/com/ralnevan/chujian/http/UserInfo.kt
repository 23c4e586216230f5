/*
 * Holds one user as the server sends it, with alias pairs stored side by side. The underscore
 * properties pick one value from each pair when read, so callers get a single value whichever
 * field the reply filled. The class is Serializable, so Java serialization can carry it.
 */
package com.ralnevan.chujian.http

import java.io.Serializable

/**
 * A user as the server sends it. The server sends aliases (uid/userId, nickName/nickname,
 * is_vip/vip); the underscore members pick whichever one is set.
 */
data class UserInfo(
    var uid: Int = 0,
    var userId: Int = 0,
    var nickName: String? = null,
    var nickname: String? = null,
    var headUrl: String? = null,
    var sex: Int = 0,
    var age: Int = 0,
    var birthday: String? = null,
    var zodiac: String? = null,
    var province: String? = null,
    var city: String? = null,
    var cityCode: String? = null,
    var height: Int = 0,
    var signature: String? = null,
    var occupation: String? = null,
    var intention: String? = null,
    var figure: String? = null,
    var character: String? = null,
    var hobby: ArrayList<String>? = null,
    var phone: String? = null,
    var type: Int = 1,
    var status: Int = 1,
    var infoStatus: Int = 0,
    var flags: Int = 0,
    @JvmField var is_vip: Int = 0,
    var vip: Int = 0,
    @JvmField var is_fans: Int = 0,
    var vipEndTime: Long = 0,
    var authLevel: Int = 0,
    @JvmField var isRealName: Int = 0,
    var activeVal: Int = 0,
    var concern: Int = 0,
    var fans: Int = 0,
    var isRefuse: Int = 0,
    var videoPrice: Int = 0,
    var audioPrice: Int = 0,
    var photoPrice: Int = 0,
    var activeConcern: Int = 0,
    var activeBlock: Int = 0,
    var giftList: ArrayList<GiftData>? = null,
    var total_gifts: Int = 0,
    var onMic: Int = 0,
    var banned_time: Int = 0
) : Serializable {
    fun is_vip(): Int = is_vip
    fun is_fans(): Int = is_fans

    /**
     * A zero or negative uid falls back to userId. For example, uid 0 with userId 42 gives 42.
     */
    val _uid: Int get() = if (uid > 0) uid else userId
    /**
     * An empty nickName counts as unset, so nickName "" with nickname "abc" gives "abc". The
     * result is never null.
     */
    val _nickName: String get() = if (!nickName.isNullOrEmpty()) nickName!! else nickname ?: ""
    /**
     * is_vip wins only when it is above 0, so is_vip 0 with vip 1 gives 1.
     */
    val _isVip: Int get() = if (is_vip > 0) is_vip else vip
    /**
     * Writing sets both aliases, so _isVip reads back the written value whichever alias it picks.
     */
    var _vip: Int
        get() = _isVip
        set(value) { is_vip = value; vip = value }
    /** The same flag as isRealName, under the name RealNameAuthActivity writes. */
    var realName: Int
        get() = isRealName
        set(value) { isRealName = value }
    /**
     * These are declared in the class body, so equals, hashCode, toString and copy leave them out.
     */
    var createTime: String? = null
    var photoUrl: ArrayList<String>? = null
    @Transient private var photos: List<String>? = null
    fun get_photos(): List<String>? = photos
    fun set_photos(list: List<String>?) { photos = list }
}
