/*
 * Builds an in-memory province and city directory from the bundled city.txt asset and answers name
 * and index lookups against it. init must run first: it feeds each line to parseCityInfo, which
 * fills provinces, citys and provincesMap, and then adds a "不限" entry under code "0". Because city
 * lines are attached to whichever province line came last, the file order decides which province
 * owns each city. The lookup methods only read these collections. getCityByCode falls back to
 * "成都", and the index methods report their result through a callback rather than a return value.
 */
package com.ralnevan.chujian.util

import android.content.Context
import android.text.TextUtils
import com.hm.library.expansion.then
import com.hm.library.util.TextUtil
import com.ralnevan.chujian.ui.bean.CityData
import java.io.BufferedReader
import java.io.InputStreamReader

object CityUtil {

    /**
     * 省份 保存省份名称集合
     */
    var provinces = arrayListOf<Any>()

    /**
    城市 保存城市Code+名称集合 key(城市Code) value(城市名称)
     */
    var citys = hashMapOf<String, String>()

    /**
    城市 保存城市实体集合 key(省份名称) value([{CityData},{CityData},{CityData}])
     */
    private var provincesMap = hashMapOf<String, ArrayList<CityData>>()
    private var current_province = ""
    /**
     * Working buffer shared across replaceName calls and overwritten on each call.
     */
    private var _replaceName = ""

    /**
     * Any read or parse failure is caught and printed, leaving whatever was parsed up to that
     * point.
     */
    fun init(context: Context) {
        try {
            //从文件中读取数据(读取Asset)
            context.assets.open("city.txt").use { inputStream ->
                BufferedReader(InputStreamReader(inputStream, "UTF-8")).use { reader ->
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        parseCityInfo(line!!)
                    }
                    //要手动添加一个 全部的选项
                    citys["0"] = "不限"
                    val all = arrayListOf(CityData("不限", "0", "0"))
                    provincesMap["不限"] = all
                }
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 开始解析
     */
    private fun parseCityInfo(data: String?) {
        if (TextUtils.isEmpty(data)) return
        // Each usable line has exactly three space-separated fields: name, code and city code. Any
        // other field count is skipped.
        val array = data!!.split(" ")
        if (array.size != 3) return
        if (array[0].endsWith("市辖区")) return
        //是省份
        if (array[1].endsWith("0000")) {
            current_province = replaceName(array[0])
            provinces.add(current_province)
            val cityList = arrayListOf<CityData>()
            if (!TextUtils.isEmpty(array[2])) { //市级code不为空
                val value = replaceName(array[0])
                cityList.add(CityData(value, array[1], array[2]))
                citys[array[2]] = value
            }
            // Assigning a new list replaces any earlier list stored under the same province name.
            provincesMap[current_province] = cityList
            return
        }

        //普通城市级别的
        var cityList = provincesMap[current_province]
        // A city line seen before any province line gets a fresh list that is never put into
        // provincesMap, so only its citys entry is kept.
        if (cityList == null) cityList = arrayListOf<CityData>()

        var isrepeat = false  //是否重复
        // Within one province, a city code already present is skipped, so the first name given for
        // a code wins.
        for (item in cityList) {
            if (array[2] == item.citycode) {
                isrepeat = true
                break
            }
        }
        //添加
        if (!isrepeat) {
            val value = replaceName(array[0])
            cityList.add(CityData(value, array[1], array[2])) //实体类
            citys[array[2]] = value  //Code到名称
        }
    }

    /**
     * 替换城市名称
     */
    fun replaceName(name: String?): String {
        if (TextUtil.isEmpty(name)) return ""
        _replaceName = name!!.replace("省", "")
            .replace("特别行政区", "")
            .replace("市", "")
        // Only names longer than five characters lose "城区" and "地区", so shorter names keep those
        // words.
        if (_replaceName.length > 5) {
            _replaceName = _replaceName.replace("城区", "").replace("地区", "")
        }
        if (_replaceName.endsWith("自治区")) {
            // Names ending in "自治区" are cut to a short prefix: the length comes from then(3) when
            // the name starts with "内蒙古", falling back to 2.
            _replaceName = _replaceName.substring(0, _replaceName.startsWith("内蒙古").then(3) ?: 2)
        }
        return _replaceName
    }


    //根据省的名称获取省的城市
    fun getCityByProvince(provinceName: String): ArrayList<Any> {
        //省里面 - 城市的数组
        return try {
            // An unknown name makes the !! throw, and the catch turns that into an empty list.
            provincesMap[provinceName]!! as ArrayList<Any>
        } catch (e: Exception) {
            arrayListOf()
        }
    }

    fun getCityByCode(code: String?): String {
        return try {
            if (TextUtils.isEmpty(code)) {
                "成都"
            } else {
                val str = citys[code!!]
                // Empty and unknown codes both resolve to the default "成都".
                if (TextUtils.isEmpty(str)) "成都" else str!!
            }
        } catch (e: Exception) {
            "成都"
        }
    }

    fun getCityByCodeShort(code: String?): String {
        var str = getCityByCode(code)
        // A name longer than four characters keeps its first three plus "...", so a five-character
        // name becomes three characters and "...".
        if (!TextUtils.isEmpty(str) && str.length > 4) {
            str = "${str.substring(0, 3)}..."
        }
        return str
    }


    //根据城市CODE，获取城市列表中已choice的下标
    fun getIndexByCityCode(cityCode: String?, callback: (provinceIndex: Int, cityIndex: Int) -> Unit) {
        // An empty cityCode skips the search, and the callback receives (0, 0).
        var pName = ""
        var provinceIndex = 0
        var cityIndex = 0
        if (!TextUtils.isEmpty(cityCode)) {
            // provincesMap is a HashMap, so when a code appears under several provinces the match
            // depends on iteration order. The pName check stops the search after the first match.
            for (entry in provincesMap) {
                if (TextUtils.isEmpty(pName)) {
                    for ((_index, item) in entry.value.withIndex()) {
                        if (item.citycode == cityCode) {
                            pName = entry.key
                            cityIndex = _index
                            break
                        }
                    }
                }
            }

            //未找到省份时为-1
            provinceIndex = -1
            for ((index, it) in provinces.iterator().withIndex()) {
                if (it.toString() == pName) {
                    provinceIndex = index
                    break
                }
            }
        }
        callback(provinceIndex, cityIndex)
    }

    fun getIndexByCityName(province: String?, cityName: String?, callback: (provinceIndex: Int, cityIndex: Int) -> Unit) {
        var pName = ""
        var provinceIndex = 0
        var cityIndex = 0
        if (!TextUtils.isEmpty(cityName)) {
            for (entry in provincesMap) {
                // An empty province searches every province. Otherwise only the named province is
                // searched.
                if (TextUtils.isEmpty(pName)
                    && (TextUtil.isEmpty(province) || province == entry.key)
                ) {
                    for ((_index, item) in entry.value.withIndex()) {
                        if (item.name == cityName) {
                            pName = entry.key
                            cityIndex = _index
                            break
                        }
                    }
                }
            }

            //未找到省份时为-1
            provinceIndex = -1
            for ((index, it) in provinces.iterator().withIndex()) {
                if (it.toString() == pName) {
                    provinceIndex = index
                    break
                }
            }
        }
        callback(provinceIndex, cityIndex)
    }

}
