// A stand-in for the AMap search SDK, written from the app's callers (com/hm/amap/search/PoiSearchController.kt,
// ui/activity/message/adapter/LocationItemProvider.kt). Answers come from the place set in
// com.amap.api.location.StubPlace (system properties), not from a network service.
// A point of interest found by PoiSearch.
package com.amap.api.services.core;

public class PoiItem {
    private final String provinceName, cityName, adCode, title, snippet;
    private final LatLonPoint latLonPoint;

    public PoiItem(String provinceName, String cityName, String adCode, String title, String snippet, LatLonPoint latLonPoint) {
        this.provinceName = provinceName;
        this.cityName = cityName;
        this.adCode = adCode;
        this.title = title;
        this.snippet = snippet;
        this.latLonPoint = latLonPoint;
    }

    public String getProvinceName() { return provinceName; }
    public String getCityName() { return cityName; }
    public String getAdCode() { return adCode; }
    public String getTitle() { return title; }
    public String getSnippet() { return snippet; }
    public LatLonPoint getLatLonPoint() { return latLonPoint; }
}
