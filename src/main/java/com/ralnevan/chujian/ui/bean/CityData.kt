package com.ralnevan.chujian.ui.bean

/**
 * A city of city.txt: its name, the code in the second column and its city code.
 */
data class CityData(var name: String, var code: String, var citycode: String) {
    override fun toString(): String = name
}
