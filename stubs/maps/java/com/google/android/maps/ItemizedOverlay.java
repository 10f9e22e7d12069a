// Plain stand-in for the Google Maps add-on (com.google.android.maps), which no package registry
// serves. It holds only what PlacesActivity uses.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * An overlay of items; populate() fetches them through createItem for indexes below size().
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final ArrayList<Item> items=new ArrayList<Item>();
	private final Drawable marker;

	/**
	 * The stand-in draws nothing; the marker's bounds are where a tap hits an item.
	 */
	public ItemizedOverlay(Drawable defaultMarker){
		marker=defaultMarker;
	}

	/**
	 * Sets the bounds so that the bottom centre of the marker sits on the point.
	 */
	protected static Drawable boundCenterBottom(Drawable d){
		int w=d.getIntrinsicWidth(), h=d.getIntrinsicHeight();
		d.setBounds(-w/2, -h, w-w/2, 0);
		return d;
	}

	protected final void populate(){
		items.clear();
		for(int i=0;i<size();i++)
			items.add(createItem(i));
	}

	protected abstract Item createItem(int i);

	/**
	 * Called with the index of the item whose marker was tapped.
	 */
	protected boolean onTap(int index){
		return false;
	}

	/**
	 * Finds the topmost item whose marker, placed on its point, covers p and hands its index to
	 * onTap(int).
	 */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView){
		double s=mapView.microdegreesPerPixel();
		for(int i=items.size()-1;i>=0;i--){
			GeoPoint at=items.get(i).getPoint();
			// Pixel offsets use one scale for latitude and longitude, unlike the real Mercator
			// map, where a degree of latitude grows taller away from the equator.
			int x=(int)Math.round((p.getLongitudeE6()-at.getLongitudeE6())/s), y=(int)Math.round((at.getLatitudeE6()-p.getLatitudeE6())/s);
			if(marker.getBounds().contains(x, y))
				return onTap(i);
		}
		return false;
	}

	public abstract int size();
}
