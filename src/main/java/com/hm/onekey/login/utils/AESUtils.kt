package com.hm.onekey.login.utils

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES/CBC decryption of the phone number the one-key login service returns (Base64 text).
 */
object AESUtils {
    fun decrypt(data: String?, key: String, iv: String): String {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key.toByteArray(Charsets.UTF_8), "AES"),
            IvParameterSpec(iv.toByteArray(Charsets.UTF_8)))
        return String(cipher.doFinal(Base64.decode(data ?: "", Base64.DEFAULT)), Charsets.UTF_8)
    }
}
