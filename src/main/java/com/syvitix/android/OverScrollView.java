/*
 * Lets a scroll view's content be pulled past its top and bottom by resizing two spacer views, and
 * reports when scrolling settles. onInterceptTouchEvent records the finger's y. onTouchEvent
 * decides on each ACTION_MOVE whether a top or bottom pull starts, then resizes the matching
 * spacer. On release, animateSpacer walks the spacer back through posted runnables. init must run
 * before any touch, since topView and bottomView stay null until then. Subclasses hook into top
 * pulls through startDraggingTop, onDragTop and endDraggingTop.
 */
package com.syvitix.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

/**
 * ScrollView whose content can be pulled past its edges. The scroll child holds a spacer with id 5
 * first and one with id 6 last; pulling down at the top grows spacer 5, pulling up at the bottom
 * grows spacer 6, and on release they shrink back (spacer 5 to collapsedTopH). When scrolling
 * stops, onScrollEndListener gets the scroll position and the viewport height.
 */
public class OverScrollView extends ScrollView {

	/**
	 * Null means scroll ends are not reported; scrollEnd checks it each time it runs, so it can be
	 * set or cleared at any point.
	 */
	public OnScrollEndListener onScrollEndListener=null;
	/**
	 * Set just before content is inserted at the top: the next layout scrolls by the added height,
	 * so the visible content stays in place.
	 */
	public boolean addingContentAtTop=false;
	/**
	 * Keeps the bottom edge of the visible content in place when the view is resized, e.g. by the
	 * soft keyboard.
	 */
	public boolean isAligned=false;
	/**
	 * Height the top spacer returns to after a pull; init and endDraggingTop apply it, so set it
	 * before those calls.
	 */
	protected int collapsedTopH=0;
	protected boolean draggingTop=false;
	private boolean draggingBottom=false;
	private View topView, bottomView;
	/**
	 * lastY is the finger's last seen y; startY and startH are the finger y and spacer height when
	 * the current pull began.
	 */
	private int lastY, startY, startH;
	/**
	 * Shared by postScrollEnd and onScrollChanged; both remove it before posting, so at most one
	 * report is ever pending.
	 */
	private Runnable scrollEnd=new Runnable(){
		public void run(){
			if(onScrollEndListener!=null)
				onScrollEndListener.onScrollEnd(getScrollY(), getHeight());
		}
	};

	public OverScrollView(Context context){
		super(context);
	}
	public OverScrollView(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	public OverScrollView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}

	/**
	 * Call once the spacers with ids 5 and 6 are in the scroll child.
	 */
	public void init(){
		topView=findViewById(5);
		bottomView=findViewById(6);
		setSpacerHeight(topView, collapsedTopH);
		setSpacerHeight(bottomView, 0);
	}

	public void postScrollEnd(){
		// Dropping the pending report first turns several quick calls into a single callback.
		removeCallbacks(scrollEnd);
		post(scrollEnd);
	}

	protected void startDraggingTop(MotionEvent e){
		draggingTop=true;
		startY=(int)e.getY();
		// A top pull grows from the spacer's current height, so a pull that starts during a slide
		// continues from where the slide had reached.
		startH=topView.getLayoutParams().height;
	}

	/**
	 * Called on every move of a top drag with the distance pulled.
	 */
	public void onDragTop(int off){
	}

	/**
	 * Returns the top spacer to collapsedTopH, sliding when animate is true.
	 */
	public void endDraggingTop(boolean animate){
		draggingTop=false;
		if(animate)
			animateSpacer(topView, collapsedTopH);
		else
			setSpacerHeight(topView, collapsedTopH);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e){
		// Keeps lastY current while events pass through interception, so the first dy in
		// onTouchEvent measures from the latest position seen.
		lastY=(int)e.getY();
		return super.onInterceptTouchEvent(e);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e){
		int y=(int)e.getY();
		int dy=y-lastY;
		lastY=y;
		switch(e.getAction()){
		case MotionEvent.ACTION_MOVE:
			if(!draggingTop && !draggingBottom){
				// A pull starts only in a direction that would scroll past an edge: finger moving
				// down while at the top, or moving up while at or past the maximum scroll (child
				// height minus viewport height).
				if(dy>0 && getScrollY()==0){
					startDraggingTop(e);
				}else if(dy<0 && getScrollY()>=getChildAt(0).getHeight()-getHeight()){
					draggingBottom=true;
					startY=y;
				}
			}
			// The content follows the finger at half speed.
			if(draggingTop){
				// Example: a finger 100 px below startY with startH 0 gives off 50 and a 50 px
				// spacer. A negative off means the finger went back above where the pull began;
				// that ends the pull without animation and lets ScrollView take the event.
				int off=(y-startY)/2;
				if(off<0){
					endDraggingTop(false);
					break;
				}
				setSpacerHeight(topView, startH+off);
				onDragTop(off);
				// Returning true keeps ScrollView from also scrolling for this move.
				return true;
			}
			if(draggingBottom){
				int off=(startY-y)/2;
				if(off<0){
					draggingBottom=false;
					setSpacerHeight(bottomView, 0);
					break;
				}
				// The bottom spacer always starts from 0, so its height is just the halved
				// distance; onLayout keeps the view pinned to the end while it grows.
				setSpacerHeight(bottomView, off);
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if(draggingTop)
				endDraggingTop(e.getAction()==MotionEvent.ACTION_UP);
			if(draggingBottom){
				draggingBottom=false;
				// The bottom spacer slides back on cancel as well as on release.
				animateSpacer(bottomView, 0);
			}
			break;
		}
		return super.onTouchEvent(e);
	}

	@Override
	protected void onScrollChanged(int x, int y, int ox, int oy){
		super.onScrollChanged(x, y, ox, oy);
		// Fires once the position has not changed for 200 ms.
		removeCallbacks(scrollEnd);
		postDelayed(scrollEnd, 200);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b){
		// The child height is read before super.onLayout, so the difference afterwards is exactly
		// the height this pass added; 300 px inserted at the top scrolls down 300 px.
		int oldH=getChildAt(0).getHeight();
		super.onLayout(changed, l, t, r, b);
		if(addingContentAtTop){
			addingContentAtTop=false;
			scrollBy(0, getChildAt(0).getHeight()-oldH);
		}
		// The content grows along with the bottom spacer, so pinning to the new maximum scroll
		// keeps the spacer under the finger.
		if(draggingBottom)
			scrollTo(0, getChildAt(0).getHeight()-getHeight());
	}

	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh){
		super.onSizeChanged(w, h, ow, oh);
		// oh is 0 on the first sizing, which is skipped. Shrinking from 800 to 500 scrolls down
		// 300, so the bottom of the visible content stays put.
		if(isAligned && oh>0)
			scrollBy(0, oh-h);
	}

	private void setSpacerHeight(View v, int h){
		ViewGroup.LayoutParams lp=v.getLayoutParams();
		lp.width=ViewGroup.LayoutParams.FILL_PARENT;
		lp.height=h;
		v.setLayoutParams(lp);
	}

	/**
	 * Moves the spacer a third of the way to h every frame; a new drag on it stops the slide.
	 */
	private void animateSpacer(final View v, final int h){
		post(new Runnable(){
			public void run(){
				if((v==topView && draggingTop) || (v==bottomView && draggingBottom))
					return;
				int cur=v.getLayoutParams().height;
				// Integer division lets d reach 0 once fewer than 3 px remain. From 90 to 0 the
				// steps are 60, 40, 27, 18, 12, 8, 6, 4, 3 and 2, then a snap to 0 that ends the
				// 16 ms reposts.
				int d=(h-cur)/3;
				setSpacerHeight(v, d==0 ? h : cur+d);
				if(d!=0)
					postDelayed(this, 16);
			}
		});
	}

	public interface OnScrollEndListener{
		public void onScrollEnd(int scrollY, int viewportHeight);
	}
}
