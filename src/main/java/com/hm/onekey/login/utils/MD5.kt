package com.hm.onekey.login.utils

import java.security.MessageDigest

/**
 * MD5 as 32 lower-case hex digits.
 */
object MD5 {
    fun getMD5Code(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}
