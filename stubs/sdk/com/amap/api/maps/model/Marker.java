// Stand-in for the AMap SDK's Marker: a marker kept in the map's list (nothing is drawn).
package com.amap.api.maps.model;

import java.util.List;

public class Marker {
    private final List<Marker> owner;

    public Marker(List<Marker> owner) {
        this.owner = owner;
    }

    public void remove() {
        owner.remove(this);
    }
}
