// Stand-in for the map SDK's Marker: a position and title; its info window view is asked of the
// map's InfoWindowAdapter when shown (getInfoWindowView lets a test read it).
package com.amap.api.maps.model;

import android.view.View;

import com.amap.api.maps.AMap;

public class Marker {

	private final AMap map;
	private LatLng position;
	private String title;
	private boolean infoWindowShown;
	private View infoWindowView;

	public Marker(AMap map, MarkerOptions options) {
		this.map = map;
		position = options.position;
		title = options.title;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * With no adapter this still counts as shown but leaves the view null, where the SDK draws its
	 * default window with the title.
	 */
	public void showInfoWindow() {
		AMap.InfoWindowAdapter adapter = map.getInfoWindowAdapter();
		infoWindowView = null;
		if (adapter != null) {
			infoWindowView = adapter.getInfoWindow(this);
			if (infoWindowView == null) {
				infoWindowView = adapter.getInfoContents(this);
			}
		}
		infoWindowShown = true;
	}

	public void hideInfoWindow() {
		infoWindowShown = false;
		infoWindowView = null;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}

	/** The view the adapter gave when the window was last shown; null while hidden. */
	public View getInfoWindowView() {
		return infoWindowView;
	}
}
