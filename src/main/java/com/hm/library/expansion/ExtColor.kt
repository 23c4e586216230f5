package com.hm.library.expansion

/**
 * Function form of String.asColor ("#ffffff" or "ffffff" to a color int).
 */
fun getAsColor(color: String): Int = color.asColor
