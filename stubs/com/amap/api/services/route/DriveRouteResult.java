// Stand-in for the map SDK's DriveRouteResult (never produced here).
package com.amap.api.services.route;

public class DriveRouteResult {
}
