/*
 * Wraps AMap location in one shared controller kept in the companion's instanse field. A caller
 * first calls one of the init overloads, which builds a fresh AMapLocationClient for the
 * application context and a client option, then calls startLocation on instanse. Each fix goes
 * through onLocationChanged, which stores it in location and passes it to the listener of the
 * latest startLocation call. The companion also holds the settings that initConfig reads and
 * builds static map URLs.
 */
package com.hm.amap.location

import android.content.Context
import android.text.TextUtils
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener

class LocationController : AMapLocationListener {

    private lateinit var mLocationClient: AMapLocationClient
    private lateinit var mLocationOption: AMapLocationClientOption
    private var listener: AMapLocationListener? = null
    var location:AMapLocation? = null
    private var context:Context? = null

    companion object {

        /**
         * Read only by staticmap; while it is empty, staticmap returns a message instead of a URL.
         */
        var web_api_key = ""    //在主工程中填入自己申请的key
        var locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
        var instanse: LocationController? = null
        /**
         * initConfig replaces a negative value with 2000 in this shared field, so later initConfig
         * calls read 2000.
         */
        var locationInterval: Long = 0 //locationInterval == 0 定位一次; locationInterval > 0 按给定间隔持续定位; locationInterval < 0 按2000ms间隔持续定位

        fun init(
            context: Context,
            option: AMapLocationClientOption? = null
        ) {
            // One shared instance is kept, but every call builds a new AMapLocationClient for the
            // application context of the given context.
            if (LocationController.instanse == null) {
                LocationController.instanse = LocationController()
            }
            // Stops the previous client before a new one replaces it, so the earlier client does
            // not keep sending fixes.
            if (instanse!!::mLocationClient.isInitialized) {
                instanse!!.mLocationClient.stopLocation()
            }
            instanse!!.context = context.applicationContext
            instanse!!.mLocationClient = AMapLocationClient(context.applicationContext)
            if (option != null) {
                //使用自己定制的定位配置
                instanse!!.mLocationOption = option
            } else {
                instanse!!.initConfig()
            }
        }

        /**
         * This overload sets only the purpose on a new option; locationMode and locationInterval
         * are not applied here.
         */
        fun init(
            context: Context,
            purpose: AMapLocationClientOption.AMapLocationPurpose
        ) {
            if (LocationController.instanse == null) {
                LocationController.instanse = LocationController()
            }
            if (instanse!!::mLocationClient.isInitialized) {
                instanse!!.mLocationClient.stopLocation()
            }
            instanse!!.context = context.applicationContext
            instanse!!.mLocationClient = AMapLocationClient(context.applicationContext)
            instanse!!.mLocationOption = AMapLocationClientOption()
            instanse!!.mLocationOption.setLocationPurpose(purpose)
        }

        /**
         * 静态地图url
         * @param lng 经度
         * @param lat 纬度
         * @param width 图片宽度
         * @param height 图片高度
         * @param zoom 缩放等级 default 10
         * @param autoPoint 是否自动标注中心点. default true
         */
        fun staticmap(
            lng: Double,
            lat: Double,
            width: Int,
            height: Int,
            zoom: Int = 10,
            autoPoint: Boolean = true
        ): String {
            if (TextUtils.isEmpty(web_api_key)) {
                return "web_api_key is null"
            }
            // Example: lng 116.4, lat 39.9, width 400, height 300 and defaults give
            // location=116.4,39.9&zoom=10&size=400*300&markers=mid,,A:116.4,39.9&key=... after the
            // base URL.
            var url = ("https://restapi.amap.com/v3/staticmap?location="
                    + lng + "," + lat
                    + "&zoom=" + zoom + "&size=" + width + "*" + height)
            if (autoPoint) {
                url += "&markers=mid,,A:" + lng + "," + lat
            }
            url = url + "&key=" + web_api_key
            return url
        }
    }

    /**
     * 启动定位
     */
    fun startLocation(listener: AMapLocationListener? = null) {
        this.listener = listener
        // One of the init overloads must have run first; otherwise the lateinit client and option
        // are not initialized and this call throws.
        mLocationClient.setLocationOption(mLocationOption)
        mLocationClient.setLocationListener(this)
        // Stopping before starting makes a repeat call restart location with the current option.
        mLocationClient.stopLocation()
        mLocationClient.startLocation()
    }

    /**
     * 停止定位
     */
    fun stopLocation() {
        mLocationClient.stopLocation()
    }

    /**
     * 初始化配置
     */
    fun initConfig() {
        mLocationOption = AMapLocationClientOption()
        mLocationOption.locationMode = locationMode
        mLocationOption.isMockEnable = false // 禁止模拟定位
        mLocationOption.httpTimeOut = 10_000
        if (locationInterval == 0L) {
            mLocationOption.isOnceLocation = true
            mLocationOption.isNeedAddress = true //设置是否返回地址信息
        } else {
            // With an interval of -1, for example, the option gets 2000 ms. With an interval of 0,
            // it asks for a single fix that includes address information.
            if (locationInterval < 0) //2秒
            {
                locationInterval = 2_000
            }
            mLocationOption.interval = locationInterval
        }

    }

    /**
     * The fix is stored even when no listener was passed, so it can be read later from location.
     */
    override fun onLocationChanged(location: AMapLocation?) {
        this.location = location
        if(listener != null)
        {
            listener?.onLocationChanged(location)
        }
    }

}
