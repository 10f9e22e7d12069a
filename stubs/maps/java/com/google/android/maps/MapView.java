// Plain stand-in for the Google Maps add-on (com.google.android.maps), which no package registry
// serves. It holds only what PlacesActivity uses.
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a plain background in place of map tiles and keeps its controller and overlays.
 */
public class MapView extends View {
	private final MapController controller=new MapController();
	private final List<Overlay> overlays=new ArrayList<Overlay>();

	public MapView(Context context, AttributeSet attrs){
		super(context, attrs);
		setBackgroundColor(0xffe8e4dc);
	}

	/**
	 * The stand-in has no zoom controls.
	 */
	public void setBuiltInZoomControls(boolean on){
	}

	public MapController getController(){
		return controller;
	}

	public List<Overlay> getOverlays(){
		return overlays;
	}
}
