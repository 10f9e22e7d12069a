/*
 * Lets the user drag a black panel, with a button bitmap on its left edge, in from the view's
 * right side. The panel's left edge follows the listener's X. Touches that start on the button
 * drive the listener's X while dragging. On release, a tap or a drag past two thirds of the width
 * opens the activity; any other release slides the panel back to the right edge. A short
 * animation's interpolator steps the position on each frame.
 */
package com.syvitix.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

public class DragContainer extends FrameLayout{

	int dragAreaWidth=(int) (47*Connector.displayDensity);

	/**
	 * The listener owns the panel's horizontal position: the view reads it for drawing and writes
	 * it while dragging or animating.
	 */
	public interface OnDragListener {
		public int getX();
		public void setX(int x);
		public void onStartDrag();
		public void openActivity(boolean click);
	}

	public OnDragListener l;


    Bitmap btn;
    /**
     * Distance from the touch-down point to the right edge, added to every later touch X so the
     * grabbed point stays under the finger.
     */
    float dragOffset;

	boolean dragging=false;
	/**
	 * Stays true only while the pointer has not moved to within 100 px of the left edge of the
	 * rightmost 100 px strip, so a small wiggle still counts as a tap.
	 */
	boolean isClick=false;

	int offset=0xFFFFFF;

	/**
	 * True only during the slide-back animation, so onDraw keeps the interpolator's offset instead
	 * of rereading the listener.
	 */
	boolean anim=false;
   	public DragContainer(Context context) {
		super(context);
		init();
	}

	public DragContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public DragContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public void init(){
		setWillNotDraw(false);

		btn=((BitmapDrawable)getResources().getDrawable(R.drawable.ic_now_playing)).getBitmap();

		blackPaint.setColor(0xff000000);

	}
	Paint blackPaint=new Paint();
	@Override
	public void onDraw(Canvas canvas){
		super.onDraw(canvas);

		// With width 1080 and listener X 700, offset is 380, so the black area spans 700 to 1080.
		if(!anim) offset=getWidth()-l.getX();

		canvas.drawRect(new Rect(getWidth()-offset, 0, getWidth(), getHeight()), blackPaint);

		canvas.drawBitmap(btn, getWidth()-offset-btn.getWidth(), 0, new Paint());
	}



	/**
	 * Used as a per-frame callback: each interpolated fraction is turned into a new listener X and
	 * offset.
	 */
	private class ResizingInterpolator extends DecelerateInterpolator{
		int initial=0;
		int initial2=0;
		boolean forward=true;
		@Override
		public float getInterpolation(final float input){
			float f=super.getInterpolation(input);
			if(forward){
				// Forward slides from the release point to 0: with initial 600, f=0.5 gives X 300.
				final int ix=(int) (initial*(1f-f));
				l.setX(ix);
				offset=getWidth()-ix;
				post(new Runnable(){
					public void run(){
						invalidate();
					}
				});
			} else {
				// Backward slides to the right edge: with initial2 900 and initial 180 (width
				// 1080), f=0.5 gives X 990.
				int ix=(int) (initial2+initial*f);
				l.setX(ix);
				offset=getWidth()-ix;
				invalidate();
			}
			return f;
		}
	}


	@Override
	public boolean onTouchEvent(final MotionEvent event) {

		if(event.getAction()==MotionEvent.ACTION_DOWN) {
			// Only a touch-down over the rightmost strip as wide as the button bitmap starts a
			// drag; later events are ignored until dragging is set.
			if(event.getX()>getWidth()-btn.getWidth() && !dragging) {
				dragOffset=(int)(getWidth()-event.getX());
				dragging=true;
				l.onStartDrag();
				isClick=true;
			}
		}
		if(!dragging){
			return super.onTouchEvent(event);
		}
		if(event.getAction()==MotionEvent.ACTION_MOVE && dragging){
			if(event.getX()<=getWidth()-100 && isClick) isClick=false;
			l.setX(Math.min((int)(event.getX()+dragOffset), getWidth()));
			offset=getWidth()-(int)(event.getX()+dragOffset);
			invalidate();
		}
		if(event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL){
			if(isClick && event.getAction()==MotionEvent.ACTION_UP){
				l.openActivity(true);
				dragging=false;
			} else if(event.getAction()==MotionEvent.ACTION_UP && event.getX()+dragOffset<getWidth()/3*2){
				// Alpha barely changes; the animation only supplies timed interpolator calls.
				AlphaAnimation anim=new AlphaAnimation(0.999f, 1f);
				ResizingInterpolator interpolator=new ResizingInterpolator();
				interpolator.initial=(int) (event.getX()+dragOffset);
				anim.setInterpolator(interpolator);
				anim.setDuration(100);
				startAnimation(anim);
				// Runs once the 100 ms animation has ended; the listener X is reset to the full
				// width later, at 500 ms.
				postDelayed(new Runnable(){
					public void run(){
						l.openActivity(false);
						offset=0;
						invalidate();
					}
				}, 100);
				postDelayed(new Runnable(){
					public void run(){
						l.setX(getWidth());
					}
				}, 500);
				dragging=false;
			} else {
				anim=true;
				AlphaAnimation anim=new AlphaAnimation(0.999f, 1f);
				ResizingInterpolator interpolator=new ResizingInterpolator();
				interpolator.initial2=Math.min((int) (event.getX()+dragOffset), getWidth());
				interpolator.initial=getWidth()-interpolator.initial2;
				interpolator.forward=false;
				anim.setInterpolator(interpolator);
				anim.setDuration(150);
				startAnimation(anim);
				dragging=false;
				postDelayed(new Runnable(){
					public void run(){
						// Clears the flag when the 150 ms animation ends, so onDraw goes back to
						// reading the listener.
						DragContainer.this.anim=false;
					}
				}, 150);
			}
		}

		return true;
	}


}
