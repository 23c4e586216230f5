package com.ralnevan.chujian.http

/**
 * Talk time of an ended call, in seconds.
 */
data class LengthData(var length: Int = 0)
