// Stand-in for the map SDK's RegeocodeAddress (never produced here).
package com.amap.api.services.geocoder;

public class RegeocodeAddress {

	private String formatAddress;

	public String getFormatAddress() {
		return formatAddress;
	}
}
