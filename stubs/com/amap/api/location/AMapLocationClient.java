// A stand-in for the AMap location SDK, written from the app's callers (com/hm/amap/location/LocationController.kt).
// A plain device stand-in: startLocation() delivers the place of StubPlace (system properties) to the
// listener through the main looper, once (onceLocation) or every interval until stopLocation().
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {
    private final Handler main = new Handler(Looper.getMainLooper());
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private final Runnable deliver = new Runnable() {
        @Override public void run() {
            AMapLocation fix = new AMapLocation("gps");
            fix.setLatitude(StubPlace.latitude());
            fix.setLongitude(StubPlace.longitude());
            fix.setTime(System.currentTimeMillis());
            fix.setCityCode(StubPlace.cityCode());
            if (option.isNeedAddress()) {
                fix.setCity(StubPlace.city());
                fix.setStreet(StubPlace.street());
            }
            if (!option.isOnceLocation()) main.postDelayed(this, Math.max(1000, option.getInterval()));
            if (listener != null) listener.onLocationChanged(fix);
        }
    };

    public AMapLocationClient(Context context) {}

    public void setLocationOption(AMapLocationClientOption option) { this.option = option; }
    public void setLocationListener(AMapLocationListener listener) { this.listener = listener; }

    public void startLocation() {
        main.removeCallbacks(deliver);
        main.post(deliver);
    }

    public void stopLocation() { main.removeCallbacks(deliver); }
}
