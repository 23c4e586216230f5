// A stand-in for the AMap search SDK, written from the app's callers (com/hm/amap/search/PoiSearchController.kt,
// ui/activity/message/adapter/LocationItemProvider.kt). Answers come from the place set in
// com.amap.api.location.StubPlace (system properties), not from a network service.
package com.amap.api.services.core;

public class LatLonPoint {
    private final double latitude, longitude;

    public LatLonPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
}
