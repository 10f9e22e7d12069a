// Plain stand-in for the Google Maps add-on (com.google.android.maps), which no package registry
// serves. It holds only what PlacesActivity uses.
package com.google.android.maps;

public class OverlayItem {
	private final GeoPoint point;
	/**
	 * The real class also offers getSnippet; this one has none.
	 */
	private final String title, snippet;

	public OverlayItem(GeoPoint point, String title, String snippet){
		this.point=point;
		this.title=title;
		this.snippet=snippet;
	}

	public GeoPoint getPoint(){
		return point;
	}

	public String getTitle(){
		return title;
	}
}
