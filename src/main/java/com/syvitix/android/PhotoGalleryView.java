/*
 * Draws a vertically scrolling grid of square thumbnails itself, without child views, and keeps
 * its own scrollY instead of the View scroll position. A PhotoGalleryHost supplies the count and
 * bitmaps and is told when scrolling starts, the first visible index when it stops, and which
 * photo was tapped. onLayout sets the column count and cell size, update derives the content
 * height from them, onDraw paints the visible rows and steps any fling, and onTouchEvent turns
 * drags into scrolling, releases into flings and taps into clicks.
 */
package com.syvitix.android;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import java.lang.reflect.Method;

@SuppressWarnings({"unchecked", "rawtypes"})
public class PhotoGalleryView extends View {
	
	private boolean dragging=false;
	// Direction of the current drag, true while the finger moves down; a reversal restarts the
	// fling measurement.
	private boolean scrollDirBottom=false;
	private int scrollY=0;
	// Total content height in pixels; this starting value holds until update has a host with
	// photos.
	private int maxScrollY=10000;
	private float lastEventY;
	private float dragStartY;
	private long dragStartTime;
	private Paint notLoadedFill;
	private Scroller scroller;
	private int touchslop;
	private PhotoGalleryHost host=null;
	// Set when a fling starts, so onDraw reports onScrollEnded once after it stops.
	private boolean isScrolling=false;
	private boolean isClick;
	private Drawable highlight;
	// The index under the finger at ACTION_DOWN, highlighted while isClick holds; -1 when the
	// touch is right of the last column.
	private int selectedPhoto=-1;
	
	private static final int NUM_COLUMNS_PORTRAIT=4;
	private static final int NUM_COLUMNS_LANDSCAPE=6;
	public int nPhotosOnScreen;
	public int nColumns;
	private int photoSize;
	// awakenScrollBars(int) of the direct superclass, found by reflection in init; it stays null
	// if the lookup fails, and _awakenScrollBars then does nothing.
	private Method awakenScrollBarsMethod;

	public PhotoGalleryView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	public PhotoGalleryView(Context context, AttributeSet attrs){
		super(context, attrs);
		init();
	}
	public PhotoGalleryView(Context context){
		super(context);
		init();
	}
	
	private void _awakenScrollBars(){
		try{
			awakenScrollBarsMethod.invoke(this, 500);
		}catch(Exception x){}
	}
	
	// Source rectangle of the largest centred square in a cw by ch bitmap, so thumbnails are
	// cropped rather than stretched; for 200 by 100 it is (50, 0, 150, 100).
	private Rect getCenterRect(int cw, int ch){
		Rect src;
		if(cw>ch){
			src=new Rect(cw/2-ch/2, 0, cw/2+ch/2, ch);
		}else if(cw<ch){
			src=new Rect(0, ch/2-cw/2, cw, ch/2+cw/2);
		}else{
			src=new Rect(0, 0, cw, ch);
		}
		return src;
	}
	
	private void init(){
		touchslop=ViewConfiguration.get(getContext()).getScaledTouchSlop();
		setWillNotDraw(false);
		setVerticalScrollBarEnabled(true);
		notLoadedFill=new Paint();
		notLoadedFill.setColor(0xff222222);
		scroller=new Scroller(getContext());
		try{
			Class cls=getClass().getSuperclass();
			awakenScrollBarsMethod=cls.getDeclaredMethod("awakenScrollBars", int.class);
		}catch(Exception x){}
		// Scrollbar attributes come from the platform View styleable, so the three compute methods
		// below drive the bar.
		TypedArray a=getContext().obtainStyledAttributes(R.styleable.View);
		initializeScrollbars(a);
		a.recycle();
		highlight=getResources().getDrawable(R.drawable.photo_highlight);
	}
	
	@Override
	protected int computeVerticalScrollExtent(){
        return getHeight();
	}
 
	@Override
	protected int computeVerticalScrollOffset(){
		return scrollY;
	}
 
	@Override
	protected int computeVerticalScrollRange(){
	        return maxScrollY;
	}
	
	@Override
	public void onDraw(Canvas canvas){
		super.onDraw(canvas);
		if(scrollY<0)
			scrollY=0;
		// photoSize is set only in onLayout and must be nonzero here. With photoSize 120, 4
		// columns and scrollY 300, lineOffset is 60, idx starts at 8 and that row is drawn from
		// y=-60. xOffsetPre centres the grid, e.g. (482-480)/2=1.
		int lineOffset=scrollY%photoSize;
		int idx=(scrollY-lineOffset)/photoSize*nColumns;
		int xOffsetPre=(canvas.getWidth()-nColumns*photoSize)/2;
		Paint p=new Paint();
		p.setAntiAlias(true);
		p.setFilterBitmap(true);
		for(int y=-lineOffset;y<canvas.getHeight() && host!=null && idx<host.getCount();y+=photoSize){
			for(int i=0;i<nColumns && host!=null && idx<host.getCount();i++){
				Bitmap bmp=host==null ? null : host.getThumbnail(idx);
				// The dark fill is drawn first, so a missing thumbnail shows as a dark cell; each
				// cell is one pixel short on its right and bottom, leaving a gap line.
				canvas.drawRect(photoSize*i+xOffsetPre, y, (i+1)*photoSize+xOffsetPre-1, y+photoSize-1, notLoadedFill);
				if(bmp!=null){
					canvas.drawBitmap(bmp, getCenterRect(bmp.getWidth(), bmp.getHeight()), new Rect(photoSize*i+xOffsetPre, y, (i+1)*photoSize+xOffsetPre-1, y+photoSize-1), p);
					if(selectedPhoto==idx && isClick){
						highlight.setBounds(new Rect(photoSize*i+xOffsetPre, y, (i+1)*photoSize+xOffsetPre-1, y+photoSize-1));
						highlight.draw(canvas);
					}
				}
				idx++;
				if(host==null || idx>=host.getCount())
					break;
			}
		}
		// While a fling runs, each frame advances scrollY and invalidates again; the frame after
		// it stops reports the first index of the top row once.
		if(!scroller.isFinished() && scroller.computeScrollOffset()){
			scrollY=scroller.getCurrY();
			_awakenScrollBars();
			invalidate();
		}else if(isScrolling){
			int ln=scrollY%photoSize;
			int ix=(scrollY-ln)/photoSize*nColumns;
			if(host!=null)
				host.onScrollEnded(ix);
			isScrolling=false;
		}
	}
	
	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom){
		super.onLayout(changed, left, top, right, bottom);
		if(changed){
			int w=right-left;
			int h=bottom-top;
			// Portrait uses 4 columns, square or wider uses 6. nPhotosOnScreen counts only full
			// rows: height 800 with cells of 120 gives 6 rows, 24 photos.
			if(w<h){
				photoSize=w/NUM_COLUMNS_PORTRAIT;
				nColumns=NUM_COLUMNS_PORTRAIT;
			}else{
				photoSize=w/NUM_COLUMNS_LANDSCAPE;
				nColumns=NUM_COLUMNS_LANDSCAPE;
			}
			nPhotosOnScreen=h/photoSize*nColumns;
			// update resets scrollY to 0 when the host has photos; the host then gets a start and
			// end pair, so it learns the visible range after every size change.
			update();
			if(scrollY<0)
				scrollY=0;
			int lineOffset=scrollY%photoSize;
			int idx=(scrollY-lineOffset)/photoSize*nColumns;
			if(host!=null){
				host.onScrollStarted();
				host.onScrollEnded(idx);
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event){
		if(event.getAction()==MotionEvent.ACTION_DOWN){
			lastEventY=event.getY();
			dragStartY=lastEventY;
			dragStartTime=System.currentTimeMillis();
			// A touch during a fling stops it and reports the end instead of starting a click.
			if(!scroller.isFinished()){
				scroller.abortAnimation();
				int lineOffset=scrollY%photoSize;
				int idx=(scrollY-lineOffset)/photoSize*nColumns;
				if(host!=null)
					host.onScrollEnded(idx);
				isScrolling=false;
				isClick=false;
			}else{
				isClick=true;
				int lineOffset=scrollY%photoSize;
				int lineIndex=(scrollY-lineOffset)/photoSize;
				int colIndex=(int)Math.floor(event.getX()/photoSize);
				// The row is found from the touch y plus the part of the top row scrolled away,
				// added to the index of the first visible row.
				lineIndex=(int)Math.floor((event.getY()+lineOffset)/photoSize)+lineIndex;
				selectedPhoto=colIndex<nColumns ? lineIndex*nColumns+colIndex : -1;
				invalidate();
			}
		}
		if(event.getAction()==MotionEvent.ACTION_MOVE){
			if(!dragging){
				// A drag starts only once the finger moves farther than the touch slop from the
				// down point, and this cancels the click.
				if(Math.abs(event.getY()-dragStartY)>touchslop){
					dragging=true;
					isClick=false;
					if(host!=null)
						host.onScrollStarted();
				}
			}
			if(dragging){
				float movDelta=lastEventY-event.getY();
				scrollY+=movDelta;
				if(scrollY<0)
					scrollY=0;
				// Keeps scrollY between 0 and the content height minus the view height.
				if(scrollY>maxScrollY-getHeight())
					scrollY=maxScrollY-getHeight();
				lastEventY=event.getY();
				_awakenScrollBars();
				invalidate();
				// On each reversal the start point and time are reset, so the fling speed reflects
				// only the last stroke direction.
				if(movDelta>0 && scrollDirBottom){
					scrollDirBottom=false;
					dragStartY=event.getY();
					dragStartTime=System.currentTimeMillis();
				}else if(movDelta<0 && !scrollDirBottom){
					scrollDirBottom=true;
					dragStartY=event.getY();
					dragStartTime=System.currentTimeMillis();
				}
			}
		}
		if(event.getAction()==MotionEvent.ACTION_UP){
			if(dragging){
				dragging=false;
				float elapsedSec=((float)(System.currentTimeMillis()-dragStartTime))/1000;
				// Speed in pixels per second, positive when scrolling down the content: 300 px up
				// in 0.5 s gives 600.
				float speed=(dragStartY-event.getY())/elapsedSec;
				scroller.fling(0, scrollY, 0, (int)speed, 0, 0, 0, maxScrollY-getHeight());
				isScrolling=true;
				invalidate();
			}else if(isClick){
				int lineOffset=scrollY%photoSize;
				int lineIndex=(scrollY-lineOffset)/photoSize;
				int colIndex=(int)Math.floor(event.getX()/photoSize);
				lineIndex=(int)Math.floor((event.getY()+lineOffset)/photoSize)+lineIndex;
				// A tap right of the last column or below the last photo hits no photo.
				int index=colIndex+lineIndex*nColumns;
				if(host!=null && colIndex<nColumns && index<host.getCount())
					host.onClick(index);
				isClick=false;
				invalidate();
			}
		}
		// A gesture taken by a parent ends without a click or a fling; a drag still reports its
		// scroll end on the next frame.
		if(event.getAction()==MotionEvent.ACTION_CANCEL){
			isScrolling=dragging;
			dragging=false;
			isClick=false;
			invalidate();
		}
		return true;
	}
	
	public void setHost(PhotoGalleryHost h){
		host=h;
		update();
	}
	
	public void update(){
		if(host!=null && host.getCount()>0){
			// Content height is full rows times cell size: 10 photos in 4 columns fill 3 rows, 360
			// px at a cell size of 120. An empty host leaves the height and scrollY unchanged.
			maxScrollY=((int)Math.ceil(((float)host.getCount())/nColumns))*photoSize;
			scrollY=0;
			invalidate();
		}
	}
	
	// Callbacks the grid relies on; getThumbnail may return null, which draws a dark cell.
	public interface PhotoGalleryHost{
		public Bitmap getThumbnail(int idx);
		public int getCount();
		public void onScrollStarted();
		public void onScrollEnded(int firstVisible);
		public void onClick(int idx);
	}
}
