package com.hm.library.expansion

/**
 * 条件为真时返回 param，否则返回 null
 */
infix fun <T> Boolean.then(param: T): T? = if (this) param else null

/**
 * 两参数形式：条件为真时返回 param，否则返回 null
 */
@JvmName("thenIf")
fun <T> then(condition: Boolean, param: T): T? = if (condition) param else null
