// Stand-in for the map SDK's WalkRouteResult (never produced here).
package com.amap.api.services.route;

public class WalkRouteResult {
}
