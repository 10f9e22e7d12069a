/*
 * Scroll view with a pull-to-refresh header and a load-more trigger past the bottom. While the top
 * is dragged, onDragTop moves state between STATE_PULL and STATE_RELEASE as the height of the view
 * found by id 5 crosses refreshViewH, flipping the header arrow. Ending the drag past that height
 * enters STATE_REFRESHING and calls listener.onRefresh, and the caller ends the refresh with
 * refreshDone. onScrollChanged calls listener.onUpdate once per canUpdate reset when scrolled past
 * the bottom.
 */
package com.syvitix.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ProgressBar;
import android.widget.TextView;

public class UpdatableScrollView extends OverScrollView {

    /**
     * Both rotate the arrow by 180 degrees about its centre and keep the final angle.
     */
    RotateAnimation flipAnimation, reverseFlipAnimation;
    int updateViewHeight=0;
    /**
     * Cleared when onUpdate fires; nothing in this class sets it back to true, so another update
     * call needs an outside reset.
     */
    public boolean canUpdate=true;
    public OnUpdateListener listener=null;
    public OnScrollListener scrollListener=null;
    /**
     * Header height threshold of 55 density-scaled pixels.
     */
    int refreshViewH=(int)(55*Connector.displayDensity);

    public static final int STATE_PULL=0, STATE_RELEASE=1, STATE_REFRESHING=2;

    int state=STATE_PULL;
    public long lastUpdated=0;

    public UpdatableScrollView(Context context) {
        super(context);
    }

    public UpdatableScrollView(Context context, AttributeSet as){
    	super(context, as);
    }
    public UpdatableScrollView(Context context, AttributeSet as, int i){
    	super(context, as, i);
    }
    public void endDraggingTop(boolean animate){
        // Starting a refresh also sets collapsedTopH to the threshold before the superclass ends
        // the drag; a refresh already in progress or a non-animated end skips this.
        if(findViewById(5).getHeight()>refreshViewH && animate && state!=STATE_REFRESHING){
            collapsedTopH=refreshViewH;
            if(listener!=null)
                listener.onRefresh();
            state=STATE_REFRESHING;
            findViewById(R.id.p2r_arrow).clearAnimation();
            findViewById(R.id.p2r_arrow).setVisibility(View.GONE);
            findViewById(R.id.p2r_progressbar).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.p2r_text1)).setText(R.string.refreshing);
            findViewById(R.id.p2r_text2).setVisibility(View.GONE);
        }
    	super.endDraggingTop(animate);
    }

    public void init(){
    	super.init();
        flipAnimation = new RotateAnimation(0, -180,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        flipAnimation.setInterpolator(new LinearInterpolator());
        flipAnimation.setDuration(100);
        flipAnimation.setFillAfter(true);

        reverseFlipAnimation = new RotateAnimation(-180, 0,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        reverseFlipAnimation.setInterpolator(new LinearInterpolator());
        reverseFlipAnimation.setDuration(100);
        reverseFlipAnimation.setFillAfter(true);
        // lastUpdated is kept in milliseconds, and the header text gets it in whole seconds.
        lastUpdated=System.currentTimeMillis();
        ((ProgressBar)findViewById(R.id.p2r_progressbar)).setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
        ((TextView)findViewById(R.id.p2r_text1)).setText(R.string.pull_to_refresh);
        ((TextView)findViewById(R.id.p2r_text2)).setText(getResources().getString(R.string.updated)+" "+Connector.formatDate(getResources(), (int)(lastUpdated/1000)));
    }
    public void onDragTop(int off){
        // A height exactly equal to refreshViewH changes neither state, so the arrow does not flip
        // back and forth at the threshold.
        if(findViewById(5).getHeight()>refreshViewH && state==STATE_PULL){
            findViewById(R.id.p2r_arrow).startAnimation(flipAnimation);
            state=STATE_RELEASE;
            ((TextView)findViewById(R.id.p2r_text1)).setText(R.string.release_to_refresh);
        }
        if(findViewById(5).getHeight()<refreshViewH && state==STATE_RELEASE){
            findViewById(R.id.p2r_arrow).startAnimation(reverseFlipAnimation);
            state=STATE_PULL;
            ((TextView)findViewById(R.id.p2r_text1)).setText(R.string.pull_to_refresh);
        }
    }
    protected void onScrollChanged(int x, int y, int ox, int oy){
        super.onScrollChanged(x, y, ox, oy);
        if(scrollListener!=null){
        	scrollListener.onScrollChanged(y);
        }
        // With updateViewHeight at 0 the trigger lies past the maximum scroll: for a 2000-pixel
        // child in an 800-pixel view it fires once y exceeds 1200. It never fires while
        // refreshing.
        if(y>getChildAt(0).getHeight()-getHeight()-updateViewHeight && listener!=null && canUpdate && state!=STATE_REFRESHING){
            canUpdate=false;
            listener.onUpdate();
        }
    }
    /**
     * Resets the header to its pull state and stamps lastUpdated. It then calls the superclass
     * endDraggingTop directly, so the override cannot start another refresh even if the header is
     * still tall.
     */
    public void refreshDone(){
        findViewById(R.id.p2r_arrow).setVisibility(View.VISIBLE);
        findViewById(R.id.p2r_progressbar).setVisibility(View.GONE);
        collapsedTopH=0;
        draggingTop=true;
        state=STATE_PULL;
        lastUpdated=System.currentTimeMillis();
        ((TextView)findViewById(R.id.p2r_text1)).setText(R.string.pull_to_refresh);
        findViewById(R.id.p2r_text2).setVisibility(View.VISIBLE);
        super.endDraggingTop(true);
    }
    /**
     * onUpdate is the bottom trigger and onRefresh the pull-to-refresh trigger.
     */
    public static interface OnUpdateListener{
        public void onUpdate();
        public void onRefresh();
    }
    public static interface OnScrollListener{
    	public void onScrollChanged(int scroll);
    }
    /**
     * Each new drag refreshes the relative time since lastUpdated shown in the header.
     */
    protected void startDraggingTop(MotionEvent e){
        super.startDraggingTop(e);
        ((TextView)findViewById(R.id.p2r_text2)).setText(getResources().getString(R.string.updated)+" "+Connector.formatDateAgo((int)(lastUpdated/1000), getResources()));
    }
}
