package com.ralnevan.chujian.http

/**
 * A call record: status 1 ringing, 2 answered, 3 ended; answer is the answering callee.
 */
data class RecordData(var status: Int = 0, var answer: Int = 0)
