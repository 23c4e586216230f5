// A stand-in for the AMap location SDK, written from the app's callers (com/hm/amap/location/LocationController.kt).
// A location fix with the address fields the app reads.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    private String city, cityCode, street;

    public AMapLocation(String provider) { super(provider); }

    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }
    public String getCityCode() { return cityCode; }
    public void setCityCode(String cityCode) { this.cityCode = cityCode; }
    public String getStreet() { return street; }
    public void setStreet(String street) { this.street = street; }
}
