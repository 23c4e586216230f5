/*
 * Groups four independent nullable lists of UserExtendConfig options, one per tag category; each
 * list stays null unless assigned.
 */
package com.ralnevan.chujian.http

class UserExtendConfigData{
    /**
     * 职业标签配置
     */
    var occupation : MutableList<UserExtendConfig>? = null
    /**
     * 交友标签配置
     */
    var intention : MutableList<UserExtendConfig>? = null
    /**
     * 身材标签配置
     */
    var figure : MutableList<UserExtendConfig>? = null
    /**
     * 性格标签配置
     */
    var character : MutableList<UserExtendConfig>? = null
}
