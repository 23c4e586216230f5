/*
 * Carries server-supplied storage endpoints and buckets for three scopes, plus a messaging address
 * and port that stays 0 unless set.
 */
package com.ralnevan.chujian.http

/**
 * 服务器配置
 */
class SysConfig {
    var appOssEndPoint: String? = null
    var appOssBucket: String? = null

    var sysOssEndPoint: String? = null
    var sysOssBucket: String? = null

    var usrOssEndPoint: String? = null
    var usrOssBucket: String? = null

    var kmsgAddr: String? = null //地址
    var kmsgPort: Int = 0        //端口
}
