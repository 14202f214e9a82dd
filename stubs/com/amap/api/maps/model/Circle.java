// Stand-in for the map SDK's Circle: its centre and radius in metres.
package com.amap.api.maps.model;

public class Circle {

	private final CircleOptions options;

	public Circle(CircleOptions options) {
		this.options = options;
	}

	public LatLng getCenter() {
		return options.center;
	}

	public double getRadius() {
		return options.radius;
	}
}
