/*
 * String and Editable helpers for formatting phone numbers, validating input, inserting separators
 * and parsing colors. Each Editable overload converts to String and delegates, so both forms give
 * the same result for the same text.
 */
package com.hm.library.expansion

import android.graphics.Color
import android.text.Editable

import java.util.regex.Pattern

/**
 * 11位手机号中间四位替换为 ****
 */
val String.hiddenPhone: String
    get() {
        var phone = this
        // Only exactly 11 characters are masked: "13812345678" becomes "138****5678"; other
        // lengths return unchanged.
        if (this.length == 11)
            phone = "${this.substring(0, 3)}****${this.substring(7)}"
        return phone
    }

/**
 * 11位手机号按 3-4-4 以空格分隔
 */
val String.showPhone: String
    get() {
        var phone = this
        // "13812345678" becomes "138 1234 5678".
        if (this.length == 11)
            phone = "${this.substring(0, 3)} ${this.substring(3, 7)} ${this.substring(7)}"
        return phone
    }

/**
 * 判断是否是手机号
 */
fun String.isPhone(): Boolean {
    val phone = this.replace(" ", "")
    // Spaces are removed first, so "138 1234 5678" passes; only a leading 1 and length 11 are
    // checked, not that all characters are digits.
    return phone.startsWith("1") && phone.length == 11
}

/**
 * 判断是否是中文姓名
 */
fun String.isChineseName(): Boolean {
    return try {
        val p = Pattern.compile("[\u4e00-\u9fa5]{2,4}")
        // The whole name must be 2 to 4 of these characters.
        p.matcher(this).matches()
    } catch (e: Exception) {
        false
    }
}

/**
 * 判断是否是电子邮箱
 */
fun String.isEmail(): Boolean {
    return try {
        val p =
            Pattern.compile("^[a-z0-9A-Z]([-|\\.]?[a-z0-9A-Z])+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}\$")
        p.matcher(this).matches()
    } catch (e: Exception) {
        false
    }
}

/**
 * 判断字符串长度范围
 * @param min 最小长度
 * @param max 最大长度
 */
fun String.length(min: Int, max: Int): Boolean {
    return this.length >= min && this.length <= max
}

/**
 * 将 Editable 内容转为字符串后替换
 */
fun Editable.replace(oldValue: String, newValue: String, ignoreCase: Boolean = false): String {
    return this.toString().replace(oldValue, newValue, ignoreCase)
}

/**
 * 分割字符串 默认每4个字符分割，每4个加一个连字符
 */
fun String.splitWithLength(link: String = "-", length: Int = 4): String {
    return try {
        var str = ""
        for ((index, char) in this.toCharArray().withIndex()) {
            str += char
            // A separator follows every length-th character except the last: "12345678" gives
            // "1234-5678" with no trailing dash; length 0 makes % throw, and the catch returns the
            // string unchanged.
            if (index != 0 && index != this.toCharArray().size - 1 && (index + 1) % length == 0) {
                str += link
            }
        }
        str
    } catch (e: Exception) {
        this
    }
}

/**
 * 英文逗号替换为中文逗号
 */
val String.toZN: CharSequence
    get() {
        return this.replace(",", "，")
    }

fun Editable.isPhone(): Boolean {
    return this.toString().isPhone()
}

fun Editable.isEmail(): Boolean {
    return this.toString().isEmail()
}

fun Editable.isChineseName(): Boolean {
    return this.toString().isChineseName()
}

fun Editable.length(min: Int, max: Int): Boolean {
    return this.toString().length(min, max)
}

fun Editable.matches(editable: Editable): Boolean {
    return this.toString() == editable.toString()
}

/**
 * 解析颜色字符串，缺少 # 前缀时自动补上
 */
val String.asColor: Int
    get() {
        // then yields this when it starts with # and null otherwise, so the elvis adds the prefix:
        // "ff0000" parses as "#ff0000"; parseColor throws on malformed text.
        return Color.parseColor(this.startsWith("#") then this ?: "#$this")
    }
