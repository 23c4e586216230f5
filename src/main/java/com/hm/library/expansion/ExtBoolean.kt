package com.hm.library.expansion

/**
 * 条件为真时返回 param，否则返回 null
 */
infix fun <T> Boolean.then(param: T): T? = if (this) param else null
