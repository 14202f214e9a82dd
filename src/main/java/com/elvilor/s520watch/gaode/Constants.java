/*
 * Static holders for the phone's last located position and city code.
 */
package com.elvilor.s520watch.gaode;

import com.amap.api.maps.model.LatLng;

/**
 * The phone's own position, as last located.
 */
public class Constants {

	public static LatLng CurrentLatLng;

	public static String CurrentCityCode;
}
