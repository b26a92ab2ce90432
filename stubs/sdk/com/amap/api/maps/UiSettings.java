// Stand-in for the AMap SDK's UiSettings: the map's control switches.
package com.amap.api.maps;

public class UiSettings {
    public void setZoomControlsEnabled(boolean enabled) {
    }
}
