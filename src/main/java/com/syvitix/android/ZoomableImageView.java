/*
 * Shows one bitmap through an image matrix that the user pans by dragging and zooms by pinching,
 * or by double-tapping between a fitted scale and a larger one. At the fitted scale, a horizontal
 * drag slides the whole drawing by an offset instead of panning. On release the drawing springs
 * back or, in list mode, slides off and asks an OnNavListener for the next or previous photo, with
 * neighbour bitmaps drawn beside it during the slide. Percentage-based photo tags are mapped
 * through the image matrix for drawing and hit tests, and tapping a selected tag's label opens
 * that user's wall. onTouchEvent ignores events until setImageBitmap or onLayout has created a
 * matrix.
 */
package com.syvitix.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;

import java.util.Timer;
import java.util.TimerTask;

public class ZoomableImageView extends ImageView {

	/**
	 * Committed image matrix built by layout, drag and pinch. Pinch moves apply temporary copies
	 * of it until the fingers lift.
	 */
	private Matrix matrix;
	/**
	 * Position of the down event, used for tap detection and fling speed.
	 */
	private float cx, cy;
	/**
	 * Last pointer position, so each move uses only the delta since the previous event.
	 */
	private float sdx, sdy;
	private float sdist=0, minScale=0, maxScale=2.0f;
	private int w, h;
	/**
	 * Translation in view pixels of the fitted image, reused to snap the image back when a drag
	 * happens at minScale.
	 */
	private float tx=0, ty=0;
	private boolean is16=false;
	private boolean isClick=false;
	private int touchslop;
	private boolean isList=false;
	private OnClickListener clickListener=null;
	/**
	 * Horizontal slide offset applied to the whole drawing in onDraw.
	 */
	private float vtx=0;
	private Timer doubleTapTimer=null;
	private boolean doubleTapStarted=false;
	private long startTime;
	private Bitmap bitmap;
	/**
	 * dvtx is the distance the next slide animation covers and svtx its starting offset.
	 */
	private float dvtx, svtx;
	private boolean matrixAnimating=false;
	private OnNavListener navListener;
	/**
	 * Pinch midpoint, used as the zoom pivot for the whole two-finger gesture.
	 */
	private float pcx, pcy;
	private PhotoTag[] tags=new PhotoTag[0];
	private int currentTagID=-1;
	/**
	 * Bounds of the selected tag's name label from the last draw, used for the label hit test.
	 */
	private RectF selectedTagRect=null;
	private Bitmap nextImage=null, prevImage=null;
	private boolean tagsVisible=false;

	public ZoomableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ZoomableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ZoomableImageView(Context context) {
		super(context);
		init();
	}
	
	/**
	 * Resolves a tap in view coordinates against the tags. Each tag's corners are percentages of
	 * the bitmap, so x1=25 on an 800 px wide bitmap is 200 px, which a matrix scale of 0.6 with no
	 * translation maps to 120. A hit on a tag selects the first match in array order and cancels a
	 * pending double tap. A hit on the selected label opens the wall for a positive user id. Both
	 * cases return true so the caller skips its click. Any other tap clears the selection and
	 * returns false.
	 */
	private boolean findAndSelectTag(float x, float y){
		if(tags.length>0 && tagsVisible){
			Matrix m=getImageMatrix();
			for(PhotoTag tag:tags){
				RectF tr=new RectF(tag.x1 / 100.0f * w, tag.y1 / 100.0f * h, tag.x2 / 100.0f * w, tag.y2 / 100.0f * h);
				m.mapRect(tr);
				if(tr.contains(x, y)){
					currentTagID=tag.id;
					invalidate();
					doubleTapStarted=false;
					return true;
				}
			}
		}
		if(tagsVisible && currentTagID!=-1 && selectedTagRect!=null && selectedTagRect.contains(x, y)){
			for(PhotoTag tag:tags){
				if(tag.id==currentTagID){
					if(tag.userID>0){
						Intent intent = new Intent(getContext(), WallActivity.class);
						intent.putExtra("wall_id", tag.userID);
						getContext().startActivity(intent);
					}
					break;
				}
			}
			return true;
		}
		currentTagID=-1;
		invalidate();
		return false;
	}
	
	// Multi-touch methods are called via reflection so the class loads on old SDKs
	private int getPtrCount(MotionEvent ev){
		try{
			return (Integer) ev.getClass().getMethod("getPointerCount").invoke(ev);
		}catch(Exception x){
		}
		// Falling back to one pointer keeps the pinch branch of onTouchEvent from running when the
		// reflective call fails.
		return 1;
	}
	
	private float getPtrX(MotionEvent ev, int n){
		try{
			return (Float) ev.getClass().getMethod("getX", Integer.TYPE).invoke(ev, n);
		}catch(Exception x){
		}
		return 0;
	}
	
	private float getPtrY(MotionEvent ev, int n){
		try{
			return (Float) ev.getClass().getMethod("getY", Integer.TYPE).invoke(ev, n);
		}catch(Exception x){
		}
		return 0;
	}
	
	private void init(){
		is16=Integer.parseInt(Build.VERSION.SDK)<5;
		touchslop=ViewConfiguration.get(getContext()).getScaledTouchSlop();
		// The image is drawn through the matrix this class sets.
		setScaleType(ScaleType.MATRIX);
	}
	
	/**
	 * Compares the current scale with maxScale exactly, so any other scale, including one left by
	 * a pinch, zooms in.
	 */
	private void onDoubleTap() {
		float[] f=new float[9];
		matrix.getValues(f);
		if(f[Matrix.MSCALE_X]==maxScale)
			zoomOut();
		else
			zoomIn();
	}
	
	/**
	 * Keeps the current bitmap as the previous-image preview. After 220 ms, longer than the 200 ms
	 * slide started in onTouchEvent, it clears the offset and the image and notifies the listener.
	 */
	private void postNext(){
		prevImage=bitmap;
		postDelayed(new Runnable(){
			public void run(){
				vtx=0;
				nextImage=null;
				setImageBitmap(null);
				if(navListener!=null)
					navListener.onNavNext();
			}
		}, 220);
	}
	
	/**
	 * Mirror of postNext. The 170 ms delay outlasts the 150 ms slide, and the current bitmap
	 * becomes the next-image preview.
	 */
	private void postPrev(){
		nextImage=bitmap;
		postDelayed(new Runnable(){
			public void run(){
				vtx=0;
				prevImage=null;
				setImageBitmap(null);
				if(navListener!=null)
					navListener.onNavPrev();
			}
		}, 170);
	}
	
	/**
	 * Starts the animation through post so it runs from the UI thread queue. matrixAnimating stays
	 * true for the same 200 ms, so animateTranslate jumps the offset rather than replacing this
	 * view animation with its own.
	 */
	private void setImageMatrixAnimated(final Matrix m2){
		post(new Runnable(){
			public void run(){
				matrixAnimating=true;				
				MatrixAnimation anim=new MatrixAnimation(getImageMatrix(), m2);
				anim.setDuration(200);
				anim.setInterpolator(new DecelerateInterpolator(2.0f));			
				startAnimation(anim);
			}
		});
		postDelayed(new Runnable(){
			public void run(){
				matrixAnimating=false;
			}
		}, 200);
	}
	
	/**
	 * The offset is only stored here; onDraw applies it as a canvas translation.
	 */
	private void translateView(float dx){
		if(dx!=0){
			vtx+=dx;
			invalidate();
		}
	}
	
	/**
	 * Fits the bitmap to nw×nh along its relatively longer side and centres it along the other.
	 * Example: 800x600 in 480x800 gives scale 0.6, ty (800-360)/2 = 220 and maxScale 800/600 ≈
	 * 1.333. The translation is divided by the scale first because postScale also scales it. A
	 * bitmap smaller than the area is instead shown at scale 1 and centred.
	 */
	private void viewResize(int nw, int nh){
		vtx=0;
		float aspect1=(float)w/h;
		float aspect2=(float)nw/nh;
		if(aspect1>aspect2){
			float scale=(float)nw/w;		
			minScale=scale;
			ty=(nh-h*scale)/2;
			tx=0;
			matrix.setTranslate(0, ty/scale);
			matrix.postScale(scale, scale);
			maxScale=(float)nh/h;
		}else{
			float scale=(float)nh/h;
			minScale=scale;
			tx=(nw-w*scale)/2;
			ty=0;
			matrix.setTranslate(tx/scale, 0);
			matrix.postScale(scale, scale);
			maxScale=(float)nw/w;
		}
		if(maxScale<1.0f)maxScale=1.0f;
		if(minScale>1.0f){
			minScale=1.0f;
			tx=(nw-w)/2.0f;
			ty=(nh-h)/2.0f;
			matrix.setTranslate(tx, ty);
		}
	}
	
	/**
	 * Moves the slide offset by dvtx, which the caller sets first. Normally it records the start
	 * in svtx and animates through setTX. While a matrix animation runs, it applies dvtx at once.
	 * zero picks a decelerating ease for spring-backs and a linear one for slides off screen.
	 */
	public void animateTranslate(int duration, boolean zero){
		if(matrixAnimating)
			vtx+=dvtx;
		else{
			svtx=vtx;
			MethodAnimation anim=new MethodAnimation(this, "setTX", null);
			anim.setDuration(duration);
			anim.setInterpolator(zero ? new DecelerateInterpolator() : new LinearInterpolator());
			startAnimation(anim);
		}
	}
	
	public Bitmap getBitmap(){
		return bitmap;
	}
	
	public Bitmap getNextImage(){
		return nextImage;
	}
	
	public Bitmap getPrevImage() {
		return prevImage;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Everything drawn below, including the image, tags and previews, is shifted by vtx, and
		// the shift is undone at the end.
		canvas.translate(vtx, 0);
		super.onDraw(canvas);
		if(tags.length>0 && tagsVisible){
			Matrix m=getImageMatrix();
			Paint p=new Paint();
			// Stroke width 0 draws hairlines. Each tag gets a white outline and a black one a
			// pixel larger so the box shows on light and dark photos, with higher alpha for the
			// selected tag.
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(0);
			for(PhotoTag tag:tags){
				RectF tr=new RectF(tag.x1 / 100.0f * w, tag.y1 / 100.0f * h, tag.x2 / 100.0f * w, tag.y2 / 100.0f * h);
				m.mapRect(tr);
				Rect r=new Rect((int)tr.left, (int)tr.top, (int)tr.right, (int)tr.bottom);
				p.setColor(currentTagID==tag.id ? 0xa0ffffff : 0x50ffffff);
				canvas.drawRect(r, p);
				p.setColor(currentTagID==tag.id ? 0xa0000000 : 0x50000000);
				r.top--;
				r.left--;
				r.bottom++;
				r.right++;
				canvas.drawRect(r, p);
				if(tag.id==currentTagID){
					float[] mv=new float[9];
					m.getValues(mv);
					Paint tp=new Paint();
					tp.setColor(0xffffffff);
					tp.setTextSize(15*Connector.displayDensity);
					tp.setAntiAlias(true);
					tp.setShadowLayer(2.0f, 0.0f, 1.0f, 0xff000000);
					float tw=tp.measureText(tag.userName);
					float th=-tp.ascent();
					Paint cp=new Paint();
					cp.setColor(0x90000000);
					cp.setAntiAlias(true);
					// The label is centred under the tag, then clamped to the image's horizontal
					// extent, taken from the matrix translation and w times the scale.
					float tx=tr.centerX()-tw/2;
					if(tx+tw-mv[Matrix.MTRANS_X]>w*mv[Matrix.MSCALE_X])
						tx=w*mv[Matrix.MSCALE_X]-tw+mv[Matrix.MTRANS_X];
					if(tx<mv[Matrix.MTRANS_X])
						tx=mv[Matrix.MTRANS_X];
					// The label background is padded 10 dp sideways and starts 2 dp under the tag.
					// A corner radius of half its height makes the ends fully round.
					RectF cr=new RectF(tx-10*Connector.displayDensity, tr.bottom+2*Connector.displayDensity, tx+tw+10*Connector.displayDensity, tr.bottom+2*Connector.displayDensity+th+10*Connector.displayDensity);
					canvas.drawRoundRect(cr, cr.height()/2, cr.height()/2, cp);
					canvas.drawText(tag.userName, tx, tr.bottom+19*Connector.displayDensity, tp);
					selectedTagRect=cr;
				}
			}
		}
		// Fits the next image to the canvas the way viewResize does and draws it one view width to
		// the right, so it slides in as vtx goes negative. The previous image mirrors this on the
		// left.
		if(nextImage!=null && vtx<0){
			float itx, ity;
			float aspect1=(float)nextImage.getWidth()/nextImage.getHeight();
			float aspect2=(float)canvas.getWidth()/canvas.getHeight();
			float sc;
			if(aspect1>aspect2){
				sc=(float)canvas.getWidth()/nextImage.getWidth();
				itx=0;
				ity=(canvas.getHeight()-nextImage.getHeight()*sc)/2;
			}else{
				sc=(float)canvas.getHeight()/nextImage.getHeight();
				itx=(canvas.getWidth()-nextImage.getWidth()*sc)/2;
				ity=0;
			}
			// A preview smaller than the canvas is drawn at natural size and centred.
			if(sc>1.0f){
				sc=1.0f;
				itx=(canvas.getWidth()-nextImage.getWidth())/2.0f;
				ity=(canvas.getHeight()-nextImage.getHeight())/2.0f;
			}
			Paint p=new Paint();
			p.setAntiAlias(true);
			canvas.drawBitmap(nextImage, new Rect(0, 0, nextImage.getWidth(), nextImage.getHeight()), new RectF(getWidth()+itx, ity, getWidth()+itx+nextImage.getWidth()*sc, ity+nextImage.getHeight()*sc), p);
		}
		if(prevImage!=null && vtx>0){
			float itx, ity;
			float aspect1=(float)prevImage.getWidth()/prevImage.getHeight();
			float aspect2=(float)canvas.getWidth()/canvas.getHeight();
			float sc;
			if(aspect1>aspect2){
				sc=(float)canvas.getWidth()/prevImage.getWidth();
				itx=0;
				ity=(canvas.getHeight()-prevImage.getHeight()*sc)/2;
			}else{
				sc=(float)canvas.getHeight()/prevImage.getHeight();
				itx=(canvas.getWidth()-prevImage.getWidth()*sc)/2;
				ity=0;
			}
			if(sc>1.0f){
				sc=1.0f;
				itx=(canvas.getWidth()-prevImage.getWidth())/2.0f;
				ity=(canvas.getHeight()-prevImage.getHeight())/2.0f;
			}
			Paint p=new Paint();
			p.setAntiAlias(true);
			canvas.drawBitmap(prevImage, new Rect(0, 0, prevImage.getWidth(), prevImage.getHeight()), new RectF(-getWidth()+itx, ity, -getWidth()+itx+prevImage.getWidth()*sc, ity+prevImage.getHeight()*sc), p);
		}
		canvas.translate(-vtx, 0);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// Refits the image to the new bounds, passing right and bottom as the size. The bitmap
		// size in w and h comes from setImageBitmap.
		if(changed){
			matrix=new Matrix();
			matrix.reset();
			viewResize(right, bottom);
			setImageMatrix(matrix);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Without a matrix neither layout nor a bitmap has prepared the view, so the event is
		// declined.
		if(matrix==null)return false;
		if(getPtrCount(event)==1){
			if(event.getAction()==MotionEvent.ACTION_DOWN){
				cx=event.getX(); sdx=cx;
				cy=event.getY(); sdy=cy;
				isClick=true;
				// The down time feeds the fling speed on release, and clearAnimation stops a
				// running slide or zoom so the finger takes over.
				startTime=System.currentTimeMillis();
				clearAnimation();
			}
			if(event.getAction()==MotionEvent.ACTION_UP){
				sdx=event.getX(); sdy=event.getY();
				// A release more than touchslop from the down point on either axis is not a tap.
				if(isClick && (Math.abs(event.getX()-cx)>touchslop || Math.abs(event.getY()-cy)>touchslop))isClick=false;
				if(isClick && clickListener!=null){
					if(!findAndSelectTag(event.getX(), event.getY())){
						clickListener.onClick(this);
						// A second tap within 500 ms toggles zoom. The first tap opens that window
						// and a Timer task closes it. The click listener fires for both taps.
						if(doubleTapStarted){
							onDoubleTap();
						}else{
							doubleTapStarted=true;
							if(doubleTapTimer==null)
								doubleTapTimer=new Timer();
							doubleTapTimer.schedule(new DoubleTapTimerTask(), 500);
						}
					}
				}
				if(isList && bitmap!=null){
					// Speed is horizontal distance since the down event per second. For example,
					// 300 px in 0.2 s is 1500 px/s, compared against 650 dp/s.
					float deltaTime=(System.currentTimeMillis()-startTime)/1000.0f;
					float v=Math.abs(cx-event.getX())/deltaTime;
					// A slide past half the width or a fast fling completes the move. dvtx is the
					// rest of the way to a full width, so width 480 and vtx 300 give 180, and the
					// neighbour is requested after the animation. Otherwise the view springs back
					// to 0.
					if(vtx>0 && (vtx>=getWidth()/2 || v>650*Connector.displayDensity)){
						dvtx=getWidth()-vtx;
						if(Math.abs(dvtx)>1)
							animateTranslate(150, false);
						postPrev();
					}else if(vtx<0 && (-vtx>=getWidth()/2 || v>650*Connector.displayDensity)){
						dvtx=-(getWidth()+vtx);
						if(Math.abs(dvtx)>1)
							animateTranslate(200, false);
						postNext();
					}else{
						dvtx=-vtx;
						if(Math.abs(dvtx)>1)
							animateTranslate(150, true);						
					}
				}else{
					// Outside list mode, or without a bitmap, any slide springs back.
					dvtx=-vtx;
					if(Math.abs(dvtx)>1)
						animateTranslate(150, true);
				}
			}
			if(event.getAction()==MotionEvent.ACTION_MOVE){
				if(isClick && (Math.abs(event.getX()-cx)>touchslop || Math.abs(event.getY()-cy)>touchslop))isClick=false;
				float deltaX=event.getX()-sdx;
				float deltaY=event.getY()-sdy;
				float[] f=new float[9];
				matrix.getValues(f);
				
				// x1 and y1 are the image size in view pixels, both taken from MSCALE_X since
				// scaling is uniform. The local w and h below hide the bitmap fields and hold the
				// view size.
				int x1=(int)(w*f[Matrix.MSCALE_X]);
				int y1=(int)(h*f[Matrix.MSCALE_X]);
				int h=getHeight();
				int w=getWidth();
				// Allowed translation range. With a 480 px view and a 960 px image, maxx is 0 and
				// minx is -480, so no gap opens at the edges. An image narrower than the view may
				// sit up to its centred offset.
				int maxx=Math.max(w/2-x1/2, 0);
				int maxy=Math.max(h/2-y1/2, 0);
				int minx=-(x1-w);
				int miny=-(y1-h);
				// At the fitted scale the image is snapped to its fit translation, and the drag
				// slides the view instead of panning.
				if(f[Matrix.MSCALE_X]==minScale){
					matrix.setTranslate(tx/minScale, ty/minScale);
					matrix.postScale(minScale, minScale);
					setImageMatrix(matrix);
					translateView(deltaX);
					sdx=event.getX(); sdy=event.getY();
					return true;
				}
				
				// Deltas are clipped so the new translation stays within [minx, maxx] and [miny,
				// maxy].
				if(f[Matrix.MTRANS_X]+deltaX>maxx)deltaX=-f[Matrix.MTRANS_X]+maxx;
				if(f[Matrix.MTRANS_Y]+deltaY>maxy)deltaY=-f[Matrix.MTRANS_Y]+maxy;
				if(f[Matrix.MTRANS_X]+deltaX<minx)deltaX=-f[Matrix.MTRANS_X]+minx;
				if(f[Matrix.MTRANS_Y]+deltaY<miny)deltaY=-f[Matrix.MTRANS_Y]+miny;
				
				// Pans the image only while the view is not slid. A mainly horizontal drag that
				// cannot pan further slides the view. An axis is locked when the image is smaller
				// than the view along it.
				if(vtx==0 && (deltaX!=0 || Math.abs(event.getY()-sdy)>Math.abs(event.getX()-sdx))){
					if(w>x1)deltaX=0;
					if(h>y1)deltaY=0;
					matrix.postTranslate(deltaX, deltaY);
					setImageMatrix(matrix);
				}else{
					// While vtx is non-zero, every move slides the view by the raw horizontal
					// motion.
					translateView(event.getX()-sdx);
				}
				sdx=event.getX(); sdy=event.getY();
			}
		}
		if(getPtrCount(event)==2){
			if(isClick)isClick=false;
			// Pinch start: the finger distance and midpoint are stored for the rest of the
			// gesture.
			if((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN){
				float x0=getPtrX(event, 0);
				float y0=getPtrY(event, 0);
				float x1=getPtrX(event, 1);
				float y1=getPtrY(event, 1);
				sdist=(float)Math.hypot(x1-x0, y1-y0);
				pcx=(x0+x1)/2;
				pcy=(y0+y1)/2;
			}
			if(event.getAction()==MotionEvent.ACTION_MOVE){
				// Scales a copy of the committed matrix by the ratio to the start distance, so
				// each move is relative to the pinch start, not cumulative.
				Matrix m=new Matrix();
				m.set(matrix);
				float x0=getPtrX(event, 0);
				float y0=getPtrY(event, 0);
				float x1=getPtrX(event, 1);
				float y1=getPtrY(event, 1);
				float dist=(float)Math.hypot(x1-x0, y1-y0);
				float sc=dist/sdist;
				float[] f=new float[9];
				m.getValues(f);
				// tw and th are the image size after this scale, used to find edges that would
				// come inside the view.
				int tw=(int)(w*f[Matrix.MSCALE_X]*sc);
				int th=(int)(h*f[Matrix.MSCALE_X]*sc);
				m.postScale(sc, sc, pcx, pcy);
				// When shrinking, the edges along the axis the image fills are pulled back so no
				// gap opens.
				if(sc<1.0f){
					// aspect1 > aspect2 means the image is relatively wider than the view and
					// fills its width, so only the horizontal edges are pulled in.
					float aspect1=(float)w/h;
					float aspect2=(float)getWidth()/getHeight();
					m.getValues(f);
					if(f[Matrix.MTRANS_X]>0 && aspect1>aspect2)m.postTranslate(-f[Matrix.MTRANS_X], 0);
					if(f[Matrix.MTRANS_X]+tw<getWidth() && aspect1>aspect2)m.postTranslate(getWidth()-(f[Matrix.MTRANS_X]+tw), 0);
					if(f[Matrix.MTRANS_Y]>0 && aspect1<=aspect2)m.postTranslate(0, -f[Matrix.MTRANS_Y]);
					if(f[Matrix.MTRANS_Y]+th<getHeight() && aspect1<=aspect2)m.postTranslate(0, getHeight()-(f[Matrix.MTRANS_Y]+th));
				}
				
				setImageMatrix(m);
			}
			if((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP){
				Matrix m=new Matrix();
				m.set(matrix);
				float x0=getPtrX(event, 0);
				float y0=getPtrY(event, 0);
				float x1=getPtrX(event, 1);
				float y1=getPtrY(event, 1);
				float dist=(float)Math.hypot(x1-x0, y1-y0);
				float sc=dist/sdist;
				float[] f=new float[9];
				matrix.getValues(f);
				boolean animate=false;
				// The final scale is clamped to [minScale, maxScale]. At scale 0.6 with minScale
				// 0.6, a ratio of 0.5 becomes 1.0. A clamped result animates back instead of
				// snapping.
				if(f[Matrix.MSCALE_X]*sc<minScale){
					sc=minScale/f[Matrix.MSCALE_X];
					animate=true;
				}
				if(f[Matrix.MSCALE_X]*sc>maxScale){
					sc=maxScale/f[Matrix.MSCALE_X];
					animate=true;
				}
				m.postScale(sc, sc, pcx, pcy);
				int tw=(int)(w*f[Matrix.MSCALE_X]*sc);
				int th=(int)(h*f[Matrix.MSCALE_X]*sc);
				if(sc<1.0f){
					float aspect1=(float)w/h;
					float aspect2=(float)getWidth()/getHeight();
					m.getValues(f);
					if(f[Matrix.MTRANS_X]>0 && aspect1>aspect2)m.postTranslate(-f[Matrix.MTRANS_X], 0);
					if(f[Matrix.MTRANS_X]+tw<getWidth() && aspect1>aspect2)m.postTranslate(getWidth()-(f[Matrix.MTRANS_X]+tw), 0);
					if(f[Matrix.MTRANS_Y]>0 && aspect1<=aspect2)m.postTranslate(0, -f[Matrix.MTRANS_Y]);
					if(f[Matrix.MTRANS_Y]+th<getHeight() && aspect1<=aspect2)m.postTranslate(0, getHeight()-(f[Matrix.MTRANS_Y]+th));
				}
				if(animate)
					setImageMatrixAnimated(m);
				else
					setImageMatrix(m);
				// Committing m makes it the base for the next drag or pinch.
				matrix.set(m);
				// Index of the pointer that went up; continue tracking the other one
				int up=(event.getAction()>>MotionEvent.ACTION_POINTER_INDEX_SHIFT);
				sdx=getPtrX(event, up==1 ? 0 : 1); sdy=getPtrY(event, up==1 ? 0 : 1);
			}
			
		}
		
		return true;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		tags=new PhotoTag[0];
		currentTagID=-1;
		if(bm==null){
			bitmap=null;
		}else{
			dvtx=0;
			vtx=0;
			clearAnimation();
			bitmap=bm;
			matrix=new Matrix();
			matrix.reset();
			DisplayMetrics dm=new DisplayMetrics();
			((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
			w=bm.getWidth();
			h=bm.getHeight();
			viewResize(dm.widthPixels, dm.heightPixels);
			setImageMatrix(matrix);
			invalidate();
		}
	}

	public void setIsList(boolean isList) {
		this.isList = isList;
	}
	
	public void setNavListener(OnNavListener listener){
		navListener=listener;
	}
	
	public void setNextImage(Bitmap bm){
		nextImage=bm;
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		clickListener=l;
	}
	
	public void setPrevImage(Bitmap bm){
		prevImage=bm;
	}
	
	/**
	 * Progress p maps the offset linearly from svtx to svtx+dvtx. For example, svtx 300, dvtx 180
	 * and p 0.5 give 390.
	 */
	public void setTX(float p){
		vtx=svtx+dvtx*p;
		invalidate();
	}
	
	/**
	 * Null is stored as an empty array so the draw and hit-test loops need no null check.
	 */
	public void setTags(PhotoTag[] tags){
		if(tags!=null)
			this.tags=tags;
		else
			this.tags=new PhotoTag[0];
		invalidate();
	}
	
	public void setTagsVisible(boolean visible){
		tagsVisible=visible;
		invalidate();
	}
	
	/**
	 * Scales to maxScale and places the image using display metrics. At scale 1 it is centred. A
	 * relatively wide image is centred horizontally with its top at 0, since maxScale then makes
	 * its height fill the screen; otherwise it is centred vertically. Example: 800x600 on 480x800
	 * gives scale ≈1.333 and an x offset of 240-533 = -293.
	 */
	public void zoomIn() {
		DisplayMetrics dm=new DisplayMetrics();
		((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
		matrix.setScale(maxScale, maxScale);
		if(maxScale==1.0f)
			matrix.postTranslate(dm.widthPixels/2-w/2, dm.heightPixels/2-h/2);
		else if((float)w/h>(float)dm.widthPixels/dm.heightPixels)
			matrix.postTranslate(dm.widthPixels/2-w*maxScale/2, 0);
		else
			matrix.postTranslate(0, dm.heightPixels/2-h*maxScale/2);
		setImageMatrixAnimated(matrix);
	}
	
	/**
	 * Returns to the fitted scale centred on the display. For 800x600 on 480x800 at 0.6, the
	 * offsets are 0 and 220, the same ty that viewResize computes; w/2 and h/2 use integer
	 * division.
	 */
	public void zoomOut() {
		DisplayMetrics dm=new DisplayMetrics();
		((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
		float[] f=new float[9];
		matrix.getValues(f);
		matrix.setScale(minScale, minScale);
		matrix.postTranslate(dm.widthPixels/2-w/2*minScale, dm.heightPixels/2-h/2*minScale);
		setImageMatrixAnimated(matrix);
	}

	/**
	 * Called once a slide-off finishes: onNavNext after a leftward slide, onNavPrev after a
	 * rightward one.
	 */
	public interface OnNavListener{
		public void onNavNext();
		public void onNavPrev();
	}
	
	/**
	 * Runs on the Timer's thread and only clears the flag, closing the double-tap window.
	 */
	private class DoubleTapTimerTask extends TimerTask{

		@Override
		public void run() {
			doubleTapStarted=false;			
		}
		
	}
	
	/**
	 * Interpolates each of the nine matrix values linearly from start to target using the
	 * interpolated time, and sets the result as the image matrix every frame. The Transformation
	 * is cleared so the view itself is not transformed.
	 */
	private class MatrixAnimation extends Animation{
		
		float[] from=new float[9], diff=new float[9];
		
		public MatrixAnimation(Matrix m1, Matrix m2){
			super();
			m1.getValues(from);
			m2.getValues(diff);
			for(int i=0;i<9;i++)
				diff[i]-=from[i];
			for(int i=0;i<9;i++)
				Log.d("vk", ""+diff[i]);
		}

		@Override
		public void applyTransformation(float t, Transformation tr) {
			tr.clear();
			float[] fr=new float[9];
			for(int i=0; i<9; i++){
				fr[i]=from[i]+diff[i]*t;
			}
			Matrix m=new Matrix();
			m.setValues(fr);
			setImageMatrix(m);
		}
		
	}

}
