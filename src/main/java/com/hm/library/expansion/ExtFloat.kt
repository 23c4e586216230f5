/*
 * Formats a Float as a price: 0.5 with "#.00" gives ".50", then "0.50".
 */
package com.hm.library.expansion

import java.text.DecimalFormat

/**
 * 转价格格式
 */
fun Float.toPrice(format: String = "#.00"): String {
    var price = DecimalFormat(format).format(this)
    if (price.startsWith("."))
        price = "0$price"
    return price
}
