// A stand-in for the AMap location SDK, written from the app's callers (com/hm/amap/location/LocationController.kt).
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
