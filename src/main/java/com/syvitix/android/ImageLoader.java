/*
 * Loads bitmaps for ImageViews one at a time on a single low-priority background thread, taking
 * each view's URL from its tag when it is queued. Each result is handed back with View.post, so
 * setImageBitmap runs on the UI thread. A tag starting with "M|" lists several URLs separated by
 * '|'; these are fetched separately and composited into one square tile. The thread exits once the
 * queue is empty, and pause() makes it idle between images until resume().
 */
package com.syvitix.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.widget.ImageView;

import java.util.Vector;

public class ImageLoader {
	private static void drawBitmapRounded(Canvas canvas, Bitmap bitmap, Rect srcRect, Rect dstRect){
		Paint p=new Paint();
		p.setAntiAlias(true);
		p.setFilterBitmap(true);
		Path path=new Path();
		// The corner radius is 2.8 px on screens denser than 1, otherwise 2 px.
		if(Connector.displayDensity>1)
			path.addRoundRect(new RectF(dstRect), 2.8f, 2.8f, Path.Direction.CW);
		else
			path.addRoundRect(new RectF(dstRect), 2, 2, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(path);
		canvas.drawBitmap(bitmap, srcRect, dstRect, p);
		canvas.restore();
	}
	private static Bitmap drawMultichatPhoto(Bitmap[] photos){
		// The tile is 50 density-scaled pixels square, e.g. 100x100 at density 2.
		int size=(int)(50*Connector.displayDensity);
		Bitmap b=Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas c=new Canvas(b);
		// Two photos fill the left and right halves, each cropped to its middle half horizontally.
		// Three put one such crop on the left and two full photos stacked on the right. Four form
		// a 2x2 grid. The +1 offsets leave a one-pixel gap, and any other count leaves the tile
		// blank.
		if(photos.length==2){
			drawBitmapRounded(c, photos[0], new Rect(photos[0].getWidth()/4, 0, photos[0].getWidth()/4*3, photos[0].getHeight()), new Rect(0, 0, size/2, size));
			drawBitmapRounded(c, photos[1], new Rect(photos[1].getWidth()/4, 0, photos[1].getWidth()/4*3, photos[1].getHeight()), new Rect(size/2+1, 0, size, size));
		}else if(photos.length==3){
			drawBitmapRounded(c, photos[0], new Rect(photos[0].getWidth()/4, 0, photos[0].getWidth()/4*3, photos[0].getHeight()), new Rect(0, 0, size/2, size));
			drawBitmapRounded(c, photos[1], new Rect(0, 0, photos[1].getWidth(), photos[1].getHeight()), new Rect(size/2+1, 0, size, size/2));
			drawBitmapRounded(c, photos[2], new Rect(0, 0, photos[2].getWidth(), photos[2].getHeight()), new Rect(size/2+1, size/2+1, size, size));
		}else if(photos.length==4){
			drawBitmapRounded(c, photos[0], new Rect(0, 0, photos[0].getWidth(), photos[0].getHeight()), new Rect(0, 0, size/2, size/2));
			drawBitmapRounded(c, photos[1], new Rect(0, 0, photos[1].getWidth(), photos[1].getHeight()), new Rect(0, size/2+1, size/2, size));
			drawBitmapRounded(c, photos[2], new Rect(0, 0, photos[2].getWidth(), photos[2].getHeight()), new Rect(size/2+1, 0, size, size/2));
			drawBitmapRounded(c, photos[3], new Rect(0, 0, photos[3].getWidth(), photos[3].getHeight()), new Rect(size/2+1, size/2+1, size, size));
		}
		return b;
	}
	
	private static class QueueEntry{
		ImageView view;
		String url;
		boolean resize;
		long id;
		
		public QueueEntry(ImageView view, String url, boolean resize, long id){
			this.view=view;
			this.url=url;
			this.resize=resize;
			this.id=id;
		}
	}
	
	Vector<QueueEntry> queue=new Vector<QueueEntry>();
	private boolean running=false;
	private boolean waiting=false;
	Thread thread;
	public boolean isFinished=false;
	
	private void runThread(){
		running=true;
		
		// The loop ends when the queue is empty. Entries added after the thread has exited need
		// another start().
		while(true){
			try{
				if(queue==null)
					break;
				if(queue.size()==0)
					break;
				QueueEntry e=queue.remove(0);
				// Example: "M|a|b" splits into three parts, so two bitmaps are loaded, from a and
				// b.
				if(e.url.startsWith("M|")){
					String[] parts=e.url.split("\\|");
					Bitmap[] photos=new Bitmap[parts.length-1];
					for(int i=1;i<parts.length;i++)
						photos[i-1]=ImageCache.get(parts[i]);
					final Bitmap bmp=drawMultichatPhoto(photos);
					e.view.post(new Runnable(){
						@Override
						public void run(){
							e.view.setImageBitmap(bmp);
						}
					});
				}else{
					final Bitmap bmp=ImageCache.get(e.url);
					e.view.post(new Runnable(){
						public void run(){
							e.view.setImageBitmap(bmp);
						}
					});
				}
				// A short pause after each image, then polling every 250 ms while paused.
				Thread.sleep(10);
				while(waiting)
					Thread.sleep(250);
			}catch(Exception x){
				Log.w("vk", x);
			}
		}
		
		isFinished=true;
		running=false;
	}
	
	/**
	 * The URL is read from the view's tag now, so later tag changes do not affect this entry.
	 * Returns this so calls can be chained.
	 */
	public ImageLoader add(ImageView view, boolean resize, long delayTime){
		QueueEntry e=new QueueEntry(view, (String)view.getTag(), resize, delayTime);
		queue.add(e);
		return this;
	}
	/**
	 * Clears only pending entries; an image already being loaded is still delivered.
	 */
	public void cancel(){
		queue.clear();
	}
	public void pause(){
		waiting=true;
	}
	public void resume(){
		waiting=false;
	}
	public void start(){
		thread=new Thread(new Runnable(){
			public void run(){
				runThread();
			}
		});
		thread.start();
		// The priority is set just after start, so the thread's first moments may run at the
		// default priority.
		thread.setPriority(Thread.MIN_PRIORITY);
	}
}
