/*
 * Holds float and popup lists of HomePageDataInfo, both nullable.
 */
package com.ralnevan.chujian.http

class HomePageData {

    var float: List<HomePageDataInfo>? = null
    var popup: List<HomePageDataInfo>? = null

}
