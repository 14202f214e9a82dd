// Stand-in for the map SDK's Polygon: its outline points.
package com.amap.api.maps.model;

import java.util.List;

public class Polygon {

	private final PolygonOptions options;

	public Polygon(PolygonOptions options) {
		this.options = options;
	}

	public List<LatLng> getPoints() {
		return options.points;
	}
}
