// Stand-in for the AMap location SDK's fix: the AMap service can't be had here.
// Coordinates come from Android's Location; the address fields are filled by the stand-in client.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    public static final int LOCATION_SUCCESS = 0;
    public static final int ERROR_NO_FIX = 12;

    private int errorCode = LOCATION_SUCCESS;
    private String country = "";
    private String province = "";
    private String city = "";
    private String cityCode = "";
    private String district = "";
    private String street = "";
    private String streetNum = "";
    private String poiName = "";

    public AMapLocation(String provider) {
        super(provider);
    }

    public AMapLocation(Location location) {
        super(location);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getCountry() {
        return country;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getCityCode() {
        return cityCode;
    }

    public String getDistrict() {
        return district;
    }

    public String getStreet() {
        return street;
    }

    public String getStreetNum() {
        return streetNum;
    }

    public String getPoiName() {
        return poiName;
    }

    void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    void setAddress(String country, String province, String city, String cityCode, String district,
                    String street, String streetNum, String poiName) {
        this.country = orEmpty(country);
        this.province = orEmpty(province);
        this.city = orEmpty(city);
        this.cityCode = orEmpty(cityCode);
        this.district = orEmpty(district);
        this.street = orEmpty(street);
        this.streetNum = orEmpty(streetNum);
        this.poiName = orEmpty(poiName);
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }
}
