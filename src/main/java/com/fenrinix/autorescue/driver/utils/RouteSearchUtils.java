/*
 * Plans a driving route through optional waypoints with AMap's route search, draws the first
 * returned path on the given map, then passes the raw result on. serarch keeps the waypoints in a
 * field because the asynchronous callback needs them for the overlay, so a second call before the
 * first answer arrives replaces them. The result reaches the listener in every case, failures
 * included, after any drawing.
 */
package com.fenrinix.autorescue.driver.utils;

import android.content.Context;

import com.amap.api.maps.MapView;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkRouteResult;
import com.fenrinix.autorescue.driver.overlay.DrivingRouteOverlay;

import java.util.List;

/**
 * 驾车路线规划：结果画在地图上，并交给监听（为空时交给实现了监听的 context）
 */
public class RouteSearchUtils implements RouteSearch.OnRouteSearchListener {
    private final Context context;
    private final MapView mapView;
    private final RouteSearch.OnRouteSearchListener listener;
    private List<LatLonPoint> passedBy;

    public RouteSearchUtils(Context context, MapView mapView, RouteSearch.OnRouteSearchListener listener) {
        this.context = context;
        this.mapView = mapView;
        // An explicit listener wins; otherwise the context is used if it implements the callback,
        // and if it does not, no one is told.
        this.listener = listener != null ? listener
                : context instanceof RouteSearch.OnRouteSearchListener ? (RouteSearch.OnRouteSearchListener) context : null;
    }

    public void serarch(LatLonPoint start, List<LatLonPoint> passedBy, LatLonPoint end) {
        this.passedBy = passedBy;
        RouteSearch routeSearch = new RouteSearch(this.context);
        routeSearch.setRouteSearchListener(this);
        RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(start, end);
        routeSearch.calculateDriveRouteAsyn(new RouteSearch.DriveRouteQuery(fromAndTo, 0, passedBy, null, ""));
    }

    @Override
    public void onDriveRouteSearched(DriveRouteResult result, int code) {
        // Only code 1000 with a non-empty path list draws anything; any other answer leaves the
        // map as it was and is just forwarded.
        if (code == 1000 && result != null && result.getPaths() != null && result.getPaths().size() > 0) {
            DrivePath drivePath = result.getPaths().get(0);
            // Clearing removes every marker and line on the map, not only an earlier route.
            this.mapView.getMap().clear();
            DrivingRouteOverlay overlay = new DrivingRouteOverlay(this.context, this.mapView.getMap(), drivePath,
                    result.getStartPos(), result.getTargetPos(), this.passedBy);
            overlay.setNodeIconVisibility(false);
            overlay.addToMap();
            overlay.zoomToSpan();
        }
        if (this.listener != null) {
            this.listener.onDriveRouteSearched(result, code);
        }
    }

    /**
     * Only driving searches are issued here, so the bus, walk and ride callbacks stay empty.
     */
    @Override
    public void onBusRouteSearched(BusRouteResult result, int code) {
    }

    @Override
    public void onWalkRouteSearched(WalkRouteResult result, int code) {
    }

    @Override
    public void onRideRouteSearched(RideRouteResult result, int code) {
    }
}
