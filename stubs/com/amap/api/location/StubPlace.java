// Not part of the AMap SDK: the setting the AMap stand-ins (location and search) report as this device's
// place. System properties, with defaults in Chengdu:
//   amap.latitude (30.67), amap.longitude (104.06), amap.province (四川省), amap.city (成都市),
//   amap.cityCode (028), amap.adCode (510104), amap.street (人民南路), amap.building (天府广场).
package com.amap.api.location;

public final class StubPlace {
    private StubPlace() {}

    public static double latitude() { return Double.parseDouble(System.getProperty("amap.latitude", "30.67")); }
    public static double longitude() { return Double.parseDouble(System.getProperty("amap.longitude", "104.06")); }
    public static String province() { return System.getProperty("amap.province", "四川省"); }
    public static String city() { return System.getProperty("amap.city", "成都市"); }
    public static String cityCode() { return System.getProperty("amap.cityCode", "028"); }
    public static String adCode() { return System.getProperty("amap.adCode", "510104"); }
    public static String street() { return System.getProperty("amap.street", "人民南路"); }
    public static String building() { return System.getProperty("amap.building", "天府广场"); }

    /** province + city + street + building, the way an address is written. */
    public static String address() { return province() + city() + street() + building(); }
}
