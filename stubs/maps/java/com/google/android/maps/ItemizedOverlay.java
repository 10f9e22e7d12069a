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

	/**
	 * The stand-in draws nothing, so the marker is not kept.
	 */
	public ItemizedOverlay(Drawable defaultMarker){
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

	public abstract int size();
}
