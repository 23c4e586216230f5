/*
 * Holds an integer isSign defaulting to 0 and a nullable url.
 */
package com.ralnevan.chujian.http

class NetSignData(
    var isSign: Int = 0,
    var url: String? = null
)
