// Stand-in for the map SDK's GeocodeResult (never produced here).
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
