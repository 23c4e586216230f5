// A stand-in for the AMap search SDK, written from the app's callers (com/hm/amap/search/PoiSearchController.kt,
// ui/activity/message/adapter/LocationItemProvider.kt). Answers come from the place set in
// com.amap.api.location.StubPlace (system properties), not from a network service.
// Reverse geocoding: a point within the query radius of the set place gets its building and street;
// any other point gets the set place's city alone (building and street empty).
package com.amap.api.services.geocoder;

import android.content.Context;
import android.location.Location;
import com.amap.api.location.StubPlace;
import com.amap.api.services.core.LatLonPoint;

public class GeocodeSearch {
    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int errorCode);

        void onGeocodeSearched(GeocodeResult result, int errorCode);
    }

    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {}

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) { this.listener = listener; }

    /** Blocking reverse geocode of query's point. */
    public RegeocodeAddress getFromLocation(RegeocodeQuery query) {
        LatLonPoint p = query.getPoint();
        float[] meters = new float[1];
        Location.distanceBetween(p.getLatitude(), p.getLongitude(), StubPlace.latitude(), StubPlace.longitude(), meters);
        if (meters[0] <= query.getRadius())
            return new RegeocodeAddress(StubPlace.building(), new StreetNumber(StubPlace.street()), StubPlace.address());
        return new RegeocodeAddress("", new StreetNumber(""), StubPlace.province() + StubPlace.city());
    }
}
