package com.hm.aliyun.oss

import java.io.File
import java.security.MessageDigest

/**
 * MD5 of a downloaded object, compared with the md5 in its name.
 */
object Md5Util {
    /** 32 lower-case hex digits. */
    fun getFileMD5(file: File): String {
        val digest = MessageDigest.getInstance("MD5")
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                digest.update(buffer, 0, n)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
