package com.ralnevan.chujian.http

/**
 * Storage credentials; expiration is Unix seconds.
 */
data class OssToken(
    var accessKeyId: String? = null,
    var accessKeySecret: String? = null,
    var securityToken: String? = null,
    var expiration: Long = 0
)
