// A stand-in for the AMap search SDK, written from the app's callers (com/hm/amap/search/PoiSearchController.kt,
// ui/activity/message/adapter/LocationItemProvider.kt). Answers come from the place set in
// com.amap.api.location.StubPlace (system properties), not from a network service.
package com.amap.api.services.geocoder;

public class StreetNumber {
    private final String street;

    public StreetNumber(String street) { this.street = street; }

    public String getStreet() { return street; }
}
