// Stand-in for the old location SDK's AMapLocation: a location fix (none is ever delivered here).
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

	public AMapLocation(String provider) {
		super(provider);
	}
}
