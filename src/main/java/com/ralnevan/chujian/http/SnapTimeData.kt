package com.ralnevan.chujian.http

/**
 * A second of the call at which a moderation snapshot is taken.
 */
data class SnapTimeData(var snapTime: Int = 0)
