/*
 * Runs AMap POI keyword searches and reverse geocoding through one shared object that keeps a
 * single listener for each kind of search. init must be called first to store the context and a
 * main-looper Handler. POI searches run asynchronously, and onPoiSearched turns the SDK result
 * into AddressInfo lists with its own result codes. regeocode performs a blocking lookup on a
 * worker thread and posts the result back to the main thread.
 */
package com.hm.amap.search

import android.content.Context
import android.os.Handler
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem
import com.amap.api.services.geocoder.GeocodeResult
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeAddress
import com.amap.api.services.geocoder.RegeocodeQuery
import com.amap.api.services.geocoder.RegeocodeResult
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import kotlin.concurrent.thread

/*
* 需要在AndroidManifest中添加service KEY="com.amap.api.v2.apikey":"<YOUR_AMAP_API_KEY>"
* */
object PoiSearchController : PoiSearch.OnPoiSearchListener, GeocodeSearch.OnGeocodeSearchListener {
    /**
     * Each search call replaces the stored listener, so only the latest caller gets results.
     */
    private var hmPoiSearchListener: HMPoiSearchListener? = null
    private var hmRegeoSearchListener: HMRegeocodeSearchListener? = null
    private var hmGeoCodeSearchListener: HMGeoCodeSearchListener? = null
    private var geocodeSearch: GeocodeSearch? = null
    private var query: PoiSearch.Query? = null
    private lateinit var poiSearch: PoiSearch
    private lateinit var poiResult: PoiResult
    private var context: Context? = null
    private var handler: Handler? = null
    /**
     * Read by the three-argument search; nothing here changes it between pages.
     */
    var currentPage = 0
    var pageSize = 20

    fun init(_context: Context) {
        context = _context
        // regeocode posts its results through this handler; if init was never called, handler is
        // null and no regeocode result is delivered.
        handler = Handler(context!!.mainLooper)
    }

    fun search(keyWord: String?, cityCode: String?, listener: HMPoiSearchListener) {
        hmPoiSearchListener = listener
        // query is kept so that onPoiSearched can ignore results that belong to an earlier query.
        query = PoiSearch.Query(keyWord, "", cityCode)
        query!!.pageNum = currentPage
        query!!.pageSize = pageSize
        poiSearch = PoiSearch(context, query)
        poiSearch.setOnPoiSearchListener(this)
        poiSearch.searchPOIAsyn()
    }

    /**
     * Uses the given page and pageSize, not the currentPage and pageSize fields.
     */
    fun search(keyWord: String?, cityCode: String?, page: Int, pageSize: Int, listener: HMPoiSearchListener) {
        hmPoiSearchListener = listener
        query = PoiSearch.Query(keyWord, "", cityCode)
        query!!.pageNum = page
        query!!.pageSize = pageSize
        poiSearch = PoiSearch(context, query)
        poiSearch.setOnPoiSearchListener(this)
        poiSearch.searchPOIAsyn()
    }

    fun regeocode(latitude: Double, longitude: Double, listener: HMRegeocodeSearchListener) {
        hmRegeoSearchListener = listener
        // GeocodeSearch is created once, on the first call, with this object as its listener.
        if (geocodeSearch == null) {
            geocodeSearch = GeocodeSearch(context)
            geocodeSearch!!.setOnGeocodeSearchListener(this)
        }
        val latLonPoint = LatLonPoint(latitude, longitude)
        // Uses 50 as the search radius and the "autonavi" coordinate type.
        val query = RegeocodeQuery(latLonPoint, 50.0f, "autonavi")
        // getFromLocation blocks, so it runs on a new thread. Any exception leaves address null,
        // so the listener gets -1 and null.
        thread {
            var address: RegeocodeAddress? = null
            try {
                address = geocodeSearch!!.getFromLocation(query)
            } catch (e: Exception) {
            }
            val code = if (address != null) 1000 else -1
            handler?.post {
                listener.onRegeocodeSearched(code, address)
            }
        }
    }

    override fun onRegeocodeSearched(result: RegeocodeResult?, errorCode: Int) {
        hmRegeoSearchListener?.onRegeocodeSearched(errorCode, result?.regeocodeAddress)
    }

    override fun onGeocodeSearched(result: GeocodeResult?, errorCode: Int) {
        hmGeoCodeSearchListener?.onGeocodeSearched(errorCode, result)
    }

    /**
     * Code mapping: 1000 with POIs gives 1000 and the list; 1000 with an empty or null POI list
     * gives 1 and null; 1000 with a null result or query gives -1 and null; any other code is
     * passed on with null.
     */
    override fun onPoiSearched(result: PoiResult?, errorCode: Int) {
        if (errorCode == 1000) {
            if (result == null || result.query == null) {
                hmPoiSearchListener?.onPoiSearched(-1, null)
                return
            }
            // When a newer search has replaced query, this result does not equal it and the
            // listener is not called.
            if (result.query == query) {
                poiResult = result
                val poiItems = poiResult.pois
                if (poiItems != null && poiItems.size > 0) {
                    val addressInfoList = mutableListOf<AddressInfo>()
                    for (poiItem in poiItems) {
                        addressInfoList.add(AddressInfo().also {
                            it.province = poiItem.provinceName
                            it.city = poiItem.cityName
                            it.adCode = poiItem.adCode
                            it.name = poiItem.title
                            it.address = poiItem.snippet
                            it.longitude = poiItem.latLonPoint.longitude
                            it.latitude = poiItem.latLonPoint.latitude
                        })
                    }
                    hmPoiSearchListener?.onPoiSearched(errorCode, addressInfoList)
                } else {
                    hmPoiSearchListener?.onPoiSearched(1, null)
                }
            }
        } else {
            hmPoiSearchListener?.onPoiSearched(errorCode, null)
        }
    }

    override fun onPoiItemSearched(result: PoiItem?, errorCode: Int) {

    }
}
