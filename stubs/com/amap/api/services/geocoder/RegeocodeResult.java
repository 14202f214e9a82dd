// Stand-in for the map SDK's RegeocodeResult, a reverse-geocoding answer (never produced here).
package com.amap.api.services.geocoder;

public class RegeocodeResult {

	private RegeocodeAddress regeocodeAddress;

	public RegeocodeAddress getRegeocodeAddress() {
		return regeocodeAddress;
	}
}
