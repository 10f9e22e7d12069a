// Plain stand-in for the Google Maps add-on (com.google.android.maps), which no package registry
// serves. It holds only what PlacesActivity uses.
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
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

	/**
	 * The scale of 256-pixel tiles at the controller's zoom, with no projection: the stand-in
	 * maps pixels linearly around the centre.
	 */
	double microdegreesPerPixel(){
		return 360e6/(256L<<controller.zoom);
	}

	/**
	 * A tap goes to the overlays, topmost first, until one takes it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e){
		// Only a lifted finger counts, as a tap; drags do not pan or zoom the map as they do in
		// the real MapView.
		if(e.getAction()==MotionEvent.ACTION_UP){
			double s=microdegreesPerPixel();
			GeoPoint p=new GeoPoint(controller.center.getLatitudeE6()-(int)Math.round((e.getY()-getHeight()/2)*s), controller.center.getLongitudeE6()+(int)Math.round((e.getX()-getWidth()/2)*s));
			for(int i=overlays.size()-1;i>=0;i--)
				if(overlays.get(i).onTap(p, this))
					break;
		}
		return true;
	}
}
