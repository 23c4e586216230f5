package com.hm.amap.search

interface HMPoiSearchListener {

    /**
     * The list is null for every code but 1000, and is never empty.
     */
    fun onPoiSearched(errorCode: Int, addressInfoList: List<AddressInfo>?) // errorCode 1000:搜索成功  1:无结果  -1:搜索异常  其它(多指搜索错误)

}
