package com.ralnevan.chujian.config

/**
 * View types of the chat list, one per item provider.
 */
object MessageStyle {
    const val TYPE_LEFT_TEXT = 1
    const val TYPE_RIGHT_TEXT = 2
    const val TYPE_LEFT_EXPRESSION = 3
    const val TYPE_RIGHT_EXPRESSION = 4
    const val TYPE_LEFT_GIFT = 5
    const val TYPE_RIGHT_GIFT = 6
    const val TYPE_LEFT_LOCATION = 7
    const val TYPE_RIGHT_LOCATION = 8
    const val TYPE_LEFT_RED_ENVELOPE = 9
    const val TYPE_RIGHT_RED_ENVELOPE = 10
    const val TYPE_LEFT_CALL = 11
    const val TYPE_RIGHT_CALL = 12
    const val TYPE_WHITE_VIDEO = 13
    const val TYPE_BLUE_VIDEO = 14
    const val TYPE_WHITE_BLUE_VIDEO = 15
    const val TYPE_WHITE_PINK_VIDEO = 16
    const val TYPE_EXPRESSION_VIDEO = 17
    const val TYPE_HTML_TEXT = 18
    const val TYPE_NICK_EXPRESSION = 19
}
