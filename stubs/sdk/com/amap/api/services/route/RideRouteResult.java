// Stand-in for the AMap search SDK's RideRouteResult: only its type is used (the screens ignore ride routes).
package com.amap.api.services.route;

public class RideRouteResult {
}
