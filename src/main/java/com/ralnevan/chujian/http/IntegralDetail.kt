package com.ralnevan.chujian.http

/**
 * A points ledger row.
 */
data class IntegralDetail(
    var text: String? = null,
    var integral: Int = 0,
    var createTime: String? = null
)
