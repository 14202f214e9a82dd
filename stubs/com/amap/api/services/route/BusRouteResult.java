// Stand-in for the map SDK's BusRouteResult (never produced here).
package com.amap.api.services.route;

public class BusRouteResult {
}
