package com.hm.library.util

import java.io.File
import java.security.MessageDigest

/**
 * Lower-case hex MD5 of a string (32 chars, or the middle 16 when bits == 16) or of a file.
 */
object Md5Util {
    fun md5(text: String?, bits: Int = 32): String {
        val hex = hex(MessageDigest.getInstance("MD5").digest((text ?: "").toByteArray()))
        return if (bits == 16) hex.substring(8, 24) else hex
    }

    fun getFileMD5(file: File): String? {
        if (!file.isFile) return null
        val digest = MessageDigest.getInstance("MD5")
        file.inputStream().use { input ->
            val buf = ByteArray(8192)
            while (true) {
                val n = input.read(buf)
                if (n == -1) break
                digest.update(buf, 0, n)
            }
        }
        return hex(digest.digest())
    }

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
}
