// Stand-in for the AMap SDK's AMap (map controller): lines, markers and the camera centre are kept in memory, nothing is drawn.
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Added polylines and markers sit in lists that their own remove() calls edit. Unlike the real
 * map, which passes the tapped position to OnMapClickListener, click() here hands over the last
 * camera target.
 */
public class AMap {
    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    private final UiSettings uiSettings = new UiSettings();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Marker> markers = new ArrayList<>();
    private OnMapClickListener onMapClickListener;
    private float maxZoomLevel = 19f;
    LatLng cameraTarget = new LatLng(0, 0);

    public void setOnMapClickListener(OnMapClickListener listener) {
        this.onMapClickListener = listener;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMaxZoomLevel(float zoom) {
        this.maxZoomLevel = zoom;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers);
        markers.add(marker);
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        this.cameraTarget = update.target;
    }

    public void clear() {
        polylines.clear();
        markers.clear();
    }

    void click() {
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(cameraTarget);
        }
    }
}
