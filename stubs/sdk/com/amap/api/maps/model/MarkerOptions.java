// Stand-in for the AMap SDK's MarkerOptions: takes the position, title and visibility of a marker to add to the map; nothing reads them.
package com.amap.api.maps.model;

public class MarkerOptions {
    public MarkerOptions position(LatLng position) {
        return this;
    }

    public MarkerOptions title(String title) {
        return this;
    }

    public MarkerOptions visible(boolean visible) {
        return this;
    }
}
