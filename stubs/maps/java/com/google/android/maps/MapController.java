// Plain stand-in for the Google Maps add-on (com.google.android.maps), which no package registry
// serves. It holds only what PlacesActivity uses.
package com.google.android.maps;

/**
 * Keeps the center and zoom level of its MapView.
 */
public class MapController {
	GeoPoint center=new GeoPoint(0, 0);
	int zoom=1;

	public void setCenter(GeoPoint point){
		center=point;
	}

	/**
	 * Any level is kept; the real controller clamps to 1 through 21.
	 */
	public int setZoom(int zoomLevel){
		zoom=zoomLevel;
		return zoom;
	}
}
