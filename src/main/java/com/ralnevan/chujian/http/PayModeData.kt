/*
 * Pairs an integer pay_id defaulting to 0 with a nullable way.
 */
package com.ralnevan.chujian.http

class PayModeData {
    var pay_id: Int = 0
    var way: String? = null
}
