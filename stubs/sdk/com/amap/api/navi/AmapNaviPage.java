// Stand-in for the AMap navigation SDK's AmapNaviPage (the navigation screen): calculates the drive as straight legs
// start -> ways -> end with a point every ~100 m, stores it as AMapNavi's path and reports
// onCalculateRouteSuccess then onStartNavi on the main looper.
package com.amap.api.navi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Poi;
import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.NaviLatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the real page, which opens a navigation screen and follows roads, nothing is shown here
 * and the context serves only to reach AMapNavi. exitRouteActivity just drops the callbacks that
 * have not yet run.
 */
public class AmapNaviPage {
    private static final AmapNaviPage INSTANCE = new AmapNaviPage();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int routeId;

    public static AmapNaviPage getInstance() {
        return INSTANCE;
    }

    public void showRouteActivity(Context context, AmapNaviParams params, INaviInfoCallback callback) {
        List<LatLng> stops = new ArrayList<>();
        stops.add(params.getStart().getCoordinate());
        List<NaviLatLng> wayPoint = new ArrayList<>();
        if (params.getWays() != null) {
            for (Poi p : params.getWays()) {
                stops.add(p.getCoordinate());
                wayPoint.add(new NaviLatLng(p.getCoordinate().latitude, p.getCoordinate().longitude));
            }
        }
        stops.add(params.getEnd().getCoordinate());
        List<NaviLatLng> coords = new ArrayList<>();
        int[] wayPointIndex = new int[wayPoint.size()];
        double length = 0;
        coords.add(new NaviLatLng(stops.get(0).latitude, stops.get(0).longitude));
        for (int i = 1; i < stops.size(); i++) {
            LatLng a = stops.get(i - 1), b = stops.get(i);
            float leg = AMapUtils.calculateLineDistance(a, b);
            length += leg;
            int n = Math.max(1, (int) Math.ceil(leg / 100));
            for (int k = 1; k <= n; k++) {
                double f = (double) k / n;
                coords.add(new NaviLatLng(a.latitude + (b.latitude - a.latitude) * f, a.longitude + (b.longitude - a.longitude) * f));
            }
            if (i < stops.size() - 1) {
                wayPointIndex[i - 1] = coords.size() - 1;
            }
        }
        AMapNavi.getInstance(context).setNaviPath(new AMapNaviPath((int) Math.round(length), coords, wayPoint, wayPointIndex));
        int[] routeIds = {++routeId};
        handler.post(() -> {
            callback.onCalculateRouteSuccess(routeIds);
            callback.onStartNavi(1);
        });
    }

    public void exitRouteActivity() {
        handler.removeCallbacksAndMessages(null);
    }
}
