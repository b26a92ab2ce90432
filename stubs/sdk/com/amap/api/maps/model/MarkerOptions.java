// Stand-in for the AMap SDK's MarkerOptions: position, title and visibility of a marker to add to the map.
package com.amap.api.maps.model;

public class MarkerOptions {
    private LatLng position;
    private String title;
    private boolean visible = true;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public boolean isVisible() {
        return visible;
    }
}
