package com.ralnevan.chujian.http

/**
 * A WeChat Pay order as the server hands it out (the PayReq fields).
 */
data class PaymentInfo(
    var appid: String? = null,
    var partnerid: String? = null,
    var prepayid: String? = null,
    var `package`: String? = null,
    var noncestr: String? = null,
    var timestamp: String? = null,
    var sign: String? = null
)
