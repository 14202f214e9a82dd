// Stand-in for the old search SDK's Route (only a field type here).
package com.amap.api.search.route;

public class Route {
}
