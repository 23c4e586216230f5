// A stand-in for the AMap location SDK, written from the app's callers (com/hm/amap/location/LocationController.kt).
// Location options; the client honours onceLocation, interval and needAddress.
package com.amap.api.location;

public class AMapLocationClientOption {
    public enum AMapLocationMode { Hight_Accuracy }

    /** Used as a type only by the app. */
    public enum AMapLocationPurpose { }

    private AMapLocationMode locationMode = AMapLocationMode.Hight_Accuracy;
    private AMapLocationPurpose locationPurpose;
    private boolean mockEnable = true, onceLocation, needAddress = true;
    private long httpTimeOut = 30_000, interval = 2_000;

    public AMapLocationMode getLocationMode() { return locationMode; }
    public void setLocationMode(AMapLocationMode m) { locationMode = m; }
    public boolean isMockEnable() { return mockEnable; }
    public void setMockEnable(boolean b) { mockEnable = b; }
    public long getHttpTimeOut() { return httpTimeOut; }
    public void setHttpTimeOut(long t) { httpTimeOut = t; }
    public boolean isOnceLocation() { return onceLocation; }
    public void setOnceLocation(boolean b) { onceLocation = b; }
    public boolean isNeedAddress() { return needAddress; }
    public void setNeedAddress(boolean b) { needAddress = b; }
    public long getInterval() { return interval; }
    public void setInterval(long i) { interval = i; }
    public void setLocationPurpose(AMapLocationPurpose p) { locationPurpose = p; }
}
