// A stand-in for the AMap search SDK, written from the app's callers (com/hm/amap/search/PoiSearchController.kt,
// ui/activity/message/adapter/LocationItemProvider.kt). Answers come from the place set in
// com.amap.api.location.StubPlace (system properties), not from a network service.
package com.amap.api.services.geocoder;

public class RegeocodeAddress {
    private final String building, formatAddress;
    private final StreetNumber streetNumber;

    public RegeocodeAddress(String building, StreetNumber streetNumber, String formatAddress) {
        this.building = building;
        this.streetNumber = streetNumber;
        this.formatAddress = formatAddress;
    }

    public String getBuilding() { return building; }
    public StreetNumber getStreetNumber() { return streetNumber; }
    public String getFormatAddress() { return formatAddress; }
}
