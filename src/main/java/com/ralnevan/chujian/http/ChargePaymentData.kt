/*
 * Groups payment modes, charge amounts and a content string, all nullable.
 */
package com.ralnevan.chujian.http

class ChargePaymentData {

    var payMode: List<PayModeData>? = null
    var chargeAmount: List<ChargeAmountData>? = null
    var content: String? = null

}
