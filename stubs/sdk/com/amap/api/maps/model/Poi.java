// Stand-in for the AMap SDK's Poi: a named place handed to navigation.
package com.amap.api.maps.model;

public class Poi {
    private final LatLng coordinate;

    public Poi(String name, LatLng coordinate, String poiId) {
        this.coordinate = coordinate;
    }

    public LatLng getCoordinate() {
        return coordinate;
    }
}
