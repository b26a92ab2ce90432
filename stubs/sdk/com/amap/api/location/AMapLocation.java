// Stand-in for the AMap SDK's AMapLocation: a device fix with its geocoded address parts ("" when unknown).
package com.amap.api.location;

public class AMapLocation {
    private final double latitude;
    private final double longitude;
    private final String country;
    private final String province;
    private final String city;
    private final String address;

    /**
     * The SDK class takes a provider name and is filled by setters; this stub fixes everything
     * here.
     */
    public AMapLocation(double latitude, double longitude, String country, String province, String city, String address) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.country = country;
        this.province = province;
        this.city = city;
        this.address = address;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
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

    public String getAddress() {
        return address;
    }
}
