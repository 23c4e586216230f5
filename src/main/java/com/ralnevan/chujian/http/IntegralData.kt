/*
 * Groups three nullable lists; each stays null, not empty, until assigned.
 */
package com.ralnevan.chujian.http

class IntegralData {
    var integralConfig: List<IntegralConfig>? = null
    var integralDetail: List<IntegralDetail>? = null
    var integralExchange: List<IntegralExchange>? = null
}
