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
}
