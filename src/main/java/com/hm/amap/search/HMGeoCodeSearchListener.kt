/*
 * Callback contract for geocode results; resultcode 1000 means success.
 */
package com.hm.amap.search

import com.amap.api.services.geocoder.GeocodeResult

interface HMGeoCodeSearchListener {

    fun onGeocodeSearched(resultcode: Int, result: GeocodeResult?) //resultcode:1000搜索成功

}
