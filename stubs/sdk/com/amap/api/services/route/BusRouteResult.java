// Stand-in for the AMap search SDK's BusRouteResult: only its type is used (the screens ignore bus routes).
package com.amap.api.services.route;

public class BusRouteResult {
}
