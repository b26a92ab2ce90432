// Stand-in for the AMap search SDK's WalkRouteResult: only its type is used (the screens ignore walk routes).
package com.amap.api.services.route;

public class WalkRouteResult {
}
