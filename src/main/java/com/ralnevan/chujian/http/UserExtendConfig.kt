/*
 * Single tag option; toString returns desct, or the text "null" when desct is null.
 */
package com.ralnevan.chujian.http

/**
 * 扩展标签配置数据
 */
class UserExtendConfig constructor(
        var desct: String? = null
) {
    override fun toString(): String {
        return desct.toString()
    }
}
