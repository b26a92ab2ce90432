// Stand-in for the AMap navigation SDK's AMapNaviPath: the calculated path's length (m), points, way points and their indexes.
package com.amap.api.navi.model;

import java.util.List;

public class AMapNaviPath {
    private final int allLength;
    private final List<NaviLatLng> coordList;
    private final List<NaviLatLng> wayPoint;
    private final int[] wayPointIndex;

    public AMapNaviPath(int allLength, List<NaviLatLng> coordList, List<NaviLatLng> wayPoint, int[] wayPointIndex) {
        this.allLength = allLength;
        this.coordList = coordList;
        this.wayPoint = wayPoint;
        this.wayPointIndex = wayPointIndex;
    }

    public int getAllLength() {
        return allLength;
    }

    public List<NaviLatLng> getCoordList() {
        return coordList;
    }

    public List<NaviLatLng> getWayPoint() {
        return wayPoint;
    }

    public int[] getWayPointIndex() {
        return wayPointIndex;
    }
}
