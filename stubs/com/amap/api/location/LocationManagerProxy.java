// Stand-in for the old location SDK's LocationManagerProxy: there is no location device here, so
// no fix is ever delivered.
package com.amap.api.location;

import android.content.Context;

public class LocationManagerProxy {

	private LocationManagerProxy() {
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy();
	}

	public void requestLocationUpdates(String provider, long minTime, float minDistance,
			AMapLocationListener listener) {
	}

	public void removeUpdates(AMapLocationListener listener) {
	}

	/** (The SDK's own spelling.) */
	public void destory() {
	}
}
