/*
 * Holds chargeId and money integers defaulting to 0 and a nullable jumpUrl.
 */
package com.ralnevan.chujian.http

class PopupExtraData {
    var chargeId: Int = 0
    var jumpUrl: String? = null
    var money: Int = 0
}
