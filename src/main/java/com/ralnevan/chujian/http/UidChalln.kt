/*
 * Pairs a uid with a challn value; valid requires both to be non-null and non-empty.
 */
package com.ralnevan.chujian.http

import android.text.TextUtils

/**
 * 注册成功后的uid
 */
class UidChalln(
    var uid: String? = null,
    var challn: String? = null
) {

    val valid: Boolean
        get() {
            return !TextUtils.isEmpty(uid) &&
                    !TextUtils.isEmpty(challn)
        }


}
