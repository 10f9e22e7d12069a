// Plain stand-in for the Google Maps add-on (com.google.android.maps), which no package registry
// serves. It holds only what PlacesActivity uses.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {
	/**
	 * The stand-in draws nothing.
	 */
	public void draw(Canvas canvas, MapView mapView, boolean shadow){
	}

	/**
	 * A tap on the map at p; true stops it from reaching the overlays below.
	 */
	public boolean onTap(GeoPoint p, MapView mapView){
		return false;
	}
}
