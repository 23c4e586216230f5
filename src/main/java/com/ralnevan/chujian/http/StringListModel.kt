/*
 * Wraps string-list data; valid is true only when the list exists and has at least one entry.
 */
package com.ralnevan.chujian.http

/**
 * 返回的String数组对象
 */
class StringListModel : DataModel<StringListData>(){
    val valid: Boolean
        get() {
            return data?.content != null && data!!.content!!.size > 0
        }
}
