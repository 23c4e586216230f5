package com.hm.amap.search

/**
 * A place found by a POI search.
 */
data class AddressInfo(
    var province: String? = null,
    var city: String? = null,
    var adCode: String? = null,
    var name: String? = null,
    var address: String? = null,
    var longitude: Double = 0.0,
    var latitude: Double = 0.0
)
