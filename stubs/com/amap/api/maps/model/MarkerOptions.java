// Stand-in for the map SDK's MarkerOptions: holds what it is given.
package com.amap.api.maps.model;

import java.util.ArrayList;

public class MarkerOptions {

	LatLng position;
	String title;
	/**
	 * Defaults to 0, 0 here, while the SDK's default anchor is the icon's bottom centre, 0.5, 1.
	 */
	float anchorU;
	float anchorV;
	BitmapDescriptor icon;
	ArrayList<BitmapDescriptor> icons;
	int period;
	boolean draggable;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions anchor(float u, float v) {
		anchorU = u;
		anchorV = v;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	/** The frames of an animated marker. */
	public MarkerOptions icons(ArrayList<BitmapDescriptor> icons) {
		this.icons = icons;
		return this;
	}

	/** The frame period of an animated marker. */
	public MarkerOptions period(int period) {
		this.period = period;
		return this;
	}

	public MarkerOptions draggable(boolean draggable) {
		this.draggable = draggable;
		return this;
	}
}
