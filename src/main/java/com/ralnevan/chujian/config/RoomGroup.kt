/*
 * Holds seven room category labels; getList gets a JvmName so it does not clash with the
 * property's getter.
 */
package com.ralnevan.chujian.config

object RoomGroup {
    @JvmName("listFn") fun getList() = list
    val list = arrayListOf(
        "闲聊唠嗑",
        "兴趣交流",
        "心动交友",
        "挂房自习",
        "趣味笑话",
        "游戏交流",
        "情感交流"
    )
}
