// A stand-in for the AMap search SDK, written from the app's callers (com/hm/amap/search/PoiSearchController.kt,
// ui/activity/message/adapter/LocationItemProvider.kt). Answers come from the place set in
// com.amap.api.location.StubPlace (system properties), not from a network service.
// A reverse-geocode query: a point, a search radius in meters and the coordinate system.
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class RegeocodeQuery {
    private final LatLonPoint point;
    private final float radius;
    private final String latLonType;

    public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
        this.point = point;
        this.radius = radius;
        this.latLonType = latLonType;
    }

    public LatLonPoint getPoint() { return point; }
    public float getRadius() { return radius; }
}
