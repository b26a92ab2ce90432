/*
 * Draws one driving route on an AMap. addToMap joins every step's points into a single line and
 * adds markers for through points, start and end, keeping a handle to each one. removeFromMap uses
 * those handles to take everything off the map. zoomToSpan reads the drawn lines, so it covers the
 * full route only after addToMap. A new overlay does not clear an old one, so call removeFromMap
 * on the old overlay first.
 */
package com.fenrinix.autorescue.driver.overlay;

import android.content.Context;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveStep;

import java.util.ArrayList;
import java.util.List;

/**
 * 驾车路线图层：沿路线的折线，起点、终点和途经点标记
 */
public class DrivingRouteOverlay {
    private static final int ROUTE_COLOR = 0xFF537EDC;
    private final AMap aMap;
    private final DrivePath drivePath;
    private final LatLng startPoint;
    private final LatLng endPoint;
    private final List<LatLonPoint> throughPoints;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    /**
     * Applies only to through-point markers. It is read inside addToMap, so changing it afterwards
     * does not affect markers already added.
     */
    private boolean nodeIconVisible = true;

    /**
     * The context is not kept. Start and end are converted once, and a null point stays null.
     */
    public DrivingRouteOverlay(Context context, AMap aMap, DrivePath path, LatLonPoint start, LatLonPoint end, List<LatLonPoint> throughPoints) {
        this.aMap = aMap;
        this.drivePath = path;
        this.startPoint = toLatLng(start);
        this.endPoint = toLatLng(end);
        this.throughPoints = throughPoints;
    }

    public void setNodeIconVisibility(boolean visible) {
        this.nodeIconVisible = visible;
    }

    public void setIsColorfulline(boolean colorful) {
    }

    public void addToMap() {
        List<LatLng> all = new ArrayList<>();
        List<DriveStep> steps = this.drivePath.getSteps();
        // Appends the points of all steps in order into one list, so the route is drawn as one
        // polyline, not one per step.
        for (int i = 0; i < steps.size(); i++) {
            for (LatLonPoint p : steps.get(i).getPolyline()) {
                all.add(toLatLng(p));
            }
        }
        addLine(all);
        // Through points are optional; a null list adds no through markers.
        if (this.throughPoints != null) {
            for (LatLonPoint p : this.throughPoints) {
                this.markers.add(this.aMap.addMarker(new MarkerOptions().position(toLatLng(p)).title("途经点").visible(this.nodeIconVisible)));
            }
        }
        // Start and end markers are added only when those points were given.
        if (this.startPoint != null) {
            this.markers.add(this.aMap.addMarker(new MarkerOptions().position(this.startPoint).title("起点")));
        }
        if (this.endPoint != null) {
            this.markers.add(this.aMap.addMarker(new MarkerOptions().position(this.endPoint).title("终点")));
        }
    }

    public void removeFromMap() {
        for (Marker marker : this.markers) {
            marker.remove();
        }
        for (Polyline polyline : this.polylines) {
            polyline.remove();
        }
        // The lists are cleared after removal, so a second removeFromMap call does nothing and a
        // later addToMap starts from empty lists.
        this.markers.clear();
        this.polylines.clear();
    }

    public void zoomToSpan() {
        // Without both ends the camera is left where it is.
        if (this.startPoint == null || this.endPoint == null) {
            return;
        }
        LatLngBounds.Builder builder = new LatLngBounds.Builder().include(this.startPoint).include(this.endPoint);
        for (Polyline polyline : this.polylines) {
            for (LatLng p : polyline.getPoints()) {
                builder.include(p);
            }
        }
        // 50 is the padding in pixels kept between the bounds and the map's edges.
        this.aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
    }

    private void addLine(List<LatLng> points) {
        // A polyline needs at least two points. With zero or one point nothing is drawn and
        // polylines stays empty.
        if (points.size() > 1) {
            this.polylines.add(this.aMap.addPolyline(new PolylineOptions().addAll(points).color(ROUTE_COLOR).width(18f)));
        }
    }

    private static LatLng toLatLng(LatLonPoint p) {
        return p == null ? null : new LatLng(p.getLatitude(), p.getLongitude());
    }
}
