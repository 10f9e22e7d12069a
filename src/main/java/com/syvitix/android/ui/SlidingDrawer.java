/*
 * Lays out a handle and a content view as one vertical unit whose position is the top field, and
 * moves that unit by drags or by a slide that steps each frame. Touches that start on the handle
 * are claimed in onInterceptTouchEvent and move the unit in onTouchEvent. On release the drawer
 * picks open or closed and hands off to animateTo. The anim field marks the running slide;
 * together with tracking, it tells onLayout whether to snap top to expanded's resting place. Both
 * children must exist with the configured ids.
 */
package com.syvitix.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.syvitix.android.R;

/**
 * Vertical drawer: when closed only the handle shows, at the bottom edge; opened, the handle sits
 * topOffset below the top with the content under it. The handle can be dragged, or tapped to
 * toggle. Attributes (R.styleable.SlidingDrawer): handle and content are the children's ids,
 * topOffset and bottomOffset shift the open and closed positions, allowSingleTap and
 * animateOnClick (both true by default) control taps.
 */
public class SlidingDrawer extends ViewGroup {
	/**
	 * The offsets are in pixels, as getDimension converts them.
	 */
	private int handleId, contentId, topOffset, bottomOffset;
	private boolean allowSingleTap, animateOnClick;
	private View handle, content;
	/**
	 * expanded is the resting state. It changes only when a slide finishes or on an unanimated
	 * tap, so during a drag or slide it still holds the old state.
	 */
	private boolean expanded=false, tracking=false;
	/**
	 * Current top of the handle; the content lies right below it.
	 */
	private int top;
	/**
	 * touchDelta is where on the handle the finger landed, so the handle keeps that grip while
	 * dragged; downY separates taps from drags.
	 */
	private int touchDelta, downY;
	/**
	 * The slide in progress, or null. A new slide replaces it, and the old runnable stops once it
	 * sees it is no longer current.
	 */
	private Runnable anim;

	public SlidingDrawer(Context context, AttributeSet attrs){
		super(context, attrs);
		TypedArray a=context.obtainStyledAttributes(attrs, R.styleable.SlidingDrawer);
		handleId=a.getResourceId(R.styleable.SlidingDrawer_handle, 0);
		contentId=a.getResourceId(R.styleable.SlidingDrawer_content, 0);
		topOffset=(int)a.getDimension(R.styleable.SlidingDrawer_topOffset, 0);
		bottomOffset=(int)a.getDimension(R.styleable.SlidingDrawer_bottomOffset, 0);
		allowSingleTap=a.getBoolean(R.styleable.SlidingDrawer_allowSingleTap, true);
		animateOnClick=a.getBoolean(R.styleable.SlidingDrawer_animateOnClick, true);
		a.recycle();
	}

	@Override
	protected void onFinishInflate(){
		super.onFinishInflate();
		handle=findViewById(handleId);
		content=findViewById(contentId);
	}

	public View getContent(){
		return content;
	}

	public boolean isOpened(){
		return expanded;
	}

	public void animateOpen(){
		animateTo(true);
	}

	public void animateClose(){
		animateTo(false);
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec){
		int w=MeasureSpec.getSize(widthSpec), h=MeasureSpec.getSize(heightSpec);
		measureChild(handle, widthSpec, heightSpec);
		// The content gets the full width and the height left below an open handle, so it exactly
		// fills the drawer when open. An 800 px drawer with a 40 px handle and topOffset 20 gives
		// 740.
		content.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h-handle.getMeasuredHeight()-topOffset, MeasureSpec.EXACTLY));
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b){
		// While dragged or sliding the handle stays where it is, unless the size changed.
		if(changed || (!tracking && anim==null))
			top=expanded ? topOffset : closedTop();
		int hw=handle.getMeasuredWidth(), hh=handle.getMeasuredHeight();
		// The handle is centred horizontally; the content spans the full width directly below it.
		handle.layout((r-l-hw)/2, top, (r-l+hw)/2, top+hh);
		content.layout(0, top+hh, r-l, top+hh+content.getMeasuredHeight());
	}

	private int closedTop(){
		// With bottomOffset 0 exactly the handle shows; a positive value pushes it partly below
		// the edge, a negative one lifts it.
		return getHeight()-handle.getMeasuredHeight()+bottomOffset;
	}

	/**
	 * Moves the handle and the content to handle top y, kept between the open and closed
	 * positions.
	 */
	private void moveTo(int y){
		// Both children move by the same delta instead of being laid out again, so a drag triggers
		// no measuring.
		y=Math.max(topOffset, Math.min(y, closedTop()));
		handle.offsetTopAndBottom(y-top);
		content.offsetTopAndBottom(y-top);
		top=y;
		invalidate();
	}

	/**
	 * Slides a third of the remaining way each frame; a drag on the handle stops it.
	 */
	private void animateTo(final boolean open){
		anim=new Runnable(){
			public void run(){
				// Ends a slide that a newer one has replaced, or that a touch on the handle has
				// cleared.
				if(anim!=this)
					return;
				int target=open ? topOffset : closedTop();
				// The target is read again each frame, so the slide follows a size change. From
				// 700 to 20 the first step is -226; each later step covers a third of the
				// remaining gap until under 3 px are left, then the handle snaps to the target.
				int d=(target-top)/3;
				moveTo(d==0 ? target : top+d);
				if(d!=0){
					postDelayed(this, 16);
				}else{
					// Only here does a slide change expanded, so onLayout leaves the unit where it
					// is until the slide lands.
					expanded=open;
					anim=null;
				}
			}
		};
		post(anim);
	}

	/**
	 * Only a touch that starts on the handle is taken; others go to the views below.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent e){
		int x=(int)e.getX(), y=(int)e.getY();
		if(e.getAction()==MotionEvent.ACTION_DOWN && x>=handle.getLeft() && x<handle.getRight() && y>=handle.getTop() && y<handle.getBottom()){
			tracking=true;
			// Clearing anim stops any running slide so it does not fight the finger.
			anim=null;
			downY=y;
			touchDelta=y-top;
			return true;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e){
		// Only a touch claimed on the handle is handled; returning false passes the others on.
		if(!tracking)
			return false;
		int y=(int)e.getY();
		switch(e.getAction()){
		case MotionEvent.ACTION_MOVE:
			moveTo(y-touchDelta);
			break;
		case MotionEvent.ACTION_UP:
		// A cancel skips the tap check and goes by the midpoint alone.
		case MotionEvent.ACTION_CANCEL:
			tracking=false;
			// The midpoint of the two resting tops decides. With open at 20 and closed at 760 it
			// is 390, so a handle top of 300 opens.
			boolean open=top<(topOffset+closedTop())/2;
			// A release within touch slop of downY counts as a tap and overrides the midpoint.
			// With taps off the drawer returns to its previous state; with animateOnClick off it
			// flips at once; otherwise it slides to the opposite state.
			if(e.getAction()==MotionEvent.ACTION_UP && Math.abs(y-downY)<ViewConfiguration.get(getContext()).getScaledTouchSlop()){
				if(!allowSingleTap){
					open=expanded;
				}else if(!animateOnClick){
					expanded=!expanded;
					requestLayout();
					// tracking is already false and a touch on the handle cleared anim, so the
					// requested layout snaps top to the new state.
					break;
				}else{
					open=!expanded;
				}
			}
			animateTo(open);
			break;
		}
		return true;
	}
}
