/*
 * Fetches bitmaps for a range of adapter rows on a background thread and keeps them by URL for the
 * UI to read through getImage. The thread field acts as the cancel token: each worker goes on only
 * while thread still points to it, so a newer load or cancel stops the old worker at its next
 * check. setAdapter must be called before load.
 */
package com.syvitix.android.ui;

import android.graphics.Bitmap;

import com.syvitix.android.ImageCache;

import java.util.HashMap;

/**
 * Loads the images of a range of list rows through ImageCache on its own thread and keeps them by
 * URL. Each load replaces the previous one; cancel stops it, e.g. when the list starts scrolling.
 */
public class ListImageLoader {
	private ListImageLoaderAdapter adapter;
	/**
	 * Read and written from several threads, so every access locks on the map itself.
	 */
	private final HashMap<String, Bitmap> images=new HashMap<String, Bitmap>();
	private volatile Thread thread;

	public void setAdapter(ListImageLoaderAdapter a){
		adapter=a;
	}

	/**
	 * Safe to call from any thread; it returns at once. The range is clamped to the adapter's
	 * items.
	 */
	public void load(final int start, final int count){
		Thread t=new Thread(){
			public void run(){
				int end=Math.min(start+count, adapter.getItemCount());
				for(int i=Math.max(start, 0);i<end && thread==this;i++){
					for(int j=0;j<adapter.getImageCountForItem(i) && thread==this;j++){
						String url=adapter.getImageURL(i, j);
						// URLs already held are skipped, so reloading an overlapping range fetches
						// only new images. A null bitmap from ImageCache is not stored, so the
						// next load tries it again.
						if(url==null || isAlreadyLoaded(url))
							continue;
						Bitmap bmp=ImageCache.get(url);
						if(bmp==null)
							continue;
						synchronized(images){
							images.put(url, bmp);
						}
						// Checked again after the fetch: a canceled worker still stores the bitmap
						// but does not notify the adapter.
						if(thread==this)
							adapter.imageLoaded(i, j, bmp);
					}
				}
			}
		};
		thread=t;
		t.start();
	}

	public void cancel(){
		thread=null;
	}

	public boolean isAlreadyLoaded(String url){
		synchronized(images){
			return images.containsKey(url);
		}
	}

	public Bitmap getImage(String url){
		synchronized(images){
			return images.get(url);
		}
	}
}
