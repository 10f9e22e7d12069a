// Plain stand-in for the Google Maps add-on (com.google.android.maps), which no package registry
// serves. It holds only what PlacesActivity uses.
package com.google.android.maps;

/**
 * A point in microdegrees (degrees * 1E6).
 */
public class GeoPoint {
	private final int latitudeE6, longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6){
		this.latitudeE6=latitudeE6;
		this.longitudeE6=longitudeE6;
	}

	public int getLatitudeE6(){
		return latitudeE6;
	}

	public int getLongitudeE6(){
		return longitudeE6;
	}
}
