/*
 * Pairs an optional UserInfo with optional content text, both defaulting to null.
 */
package com.ralnevan.chujian.http

class MineInfo(
    var info: UserInfo? = null,
    var content: String? = null
)
