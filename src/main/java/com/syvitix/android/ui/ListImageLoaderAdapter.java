/*
 * Abstract source of image URLs. ListImageLoader asks it for the item count, each item's image
 * count and each image's URL, and skips any null URL.
 */
package com.syvitix.android.ui;

import android.graphics.Bitmap;

/**
 * Tells a ListImageLoader which images the rows of a list need.
 */
public abstract class ListImageLoaderAdapter {
	public abstract int getItemCount();
	public abstract int getImageCountForItem(int item);
	public abstract String getImageURL(int item, int image);
	/**
	 * Called on the loader's thread, not the UI thread.
	 */
	public abstract void imageLoaded(int item, int image, Bitmap bmp);
}
