package com.ralnevan.chujian.config

/**
 * The customer-service account; its messages arrive from "520".
 */
object MessageConfig {
    val SERVICE_CHAT_ID = 520
}
