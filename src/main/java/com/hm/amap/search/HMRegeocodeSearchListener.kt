/*
 * Callback contract for reverse geocode results; resultcode 1000 means success.
 */
package com.hm.amap.search

import com.amap.api.services.geocoder.RegeocodeAddress

interface HMRegeocodeSearchListener {

    fun onRegeocodeSearched(resultcode: Int, result: RegeocodeAddress?)  //resultcode:1000搜索成功

}
