/*
 * A FrameLayout living inside an ActivityGroup that shows one child activity's window per tab
 * above a bottom bar it draws itself. addTab registers tabs, and doSwitchTab starts a tab's
 * activity through the group's LocalActivityManager, adds its decor view once and hides the other
 * tabs' views. The inner TabsView paints the bar, icons, badges and a sliding highlight placed by
 * updateHighlightOffset, which layout, TabSwitchAnimation frames and finger drags all drive. A
 * touch on the current tab starts a drag at once; a touch on another tab switches to it and arms a
 * 200 ms timer that starts a drag unless the finger lifts first. currentTab, animating, dragging
 * and the offsets are shared by the outer view, the drawing view, the animation and the timer
 * thread.
 */
package com.syvitix.android;

import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class ExtendedTabBar extends FrameLayout{

	/**
	 * Sizes in dp, always multiplied by density before use: bar height, width of one tab slot, and
	 * the gap before each slot.
	 */
	private static final float BAR_HEIGHT=48, TAB_SPACING=1.5F, TAB_WIDTH=60;
	/**
	 * Milliseconds, used both as the highlight animation length and as the delay before a long
	 * switch commits.
	 */
	private static final int ANIM_DURATION=200;

	private Vector<Tab> tabs=new Vector<ExtendedTabBar.Tab>();
	private int currentTab=0;
	private Drawable barBG, badgeBG, tooltipLeft, tooltipRight;
	private Bitmap highlight, tooltipMiddle;
	/**
	 * highlightOffset is the pixel x of the highlight bitmap's left edge inside TabsView;
	 * dragOffset is the finger's distance from that edge when a drag starts, so the highlight does
	 * not jump under the finger.
	 */
	private float highlightOffset, dragOffset;
	/**
	 * Zero doubles as "not yet computed", which makes onDraw compute it.
	 */
	private float tabsOffset=0;
	private Paint textPaint, badgePaint;
	private TabsView tabsView;
	private float density;
	private ActivityGroup actGroup;
	private boolean animating=false, dragging=false;
	private int dragCurrentTab=0;
	/**
	 * Non-null only while a delayed drag start is pending; read and cleared under a lock on the
	 * outer instance because the timer fires on another thread.
	 */
	private Timer setDragTimer;

	public ExtendedTabBar(Context context) {
		super(context);
		init();
	}

	public ExtendedTabBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ExtendedTabBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Fails fast unless the host is an ActivityGroup, since tab content is started through its
	 * LocalActivityManager.
	 */
	private void init(){
		if(!(getContext() instanceof ActivityGroup))
			throw new IllegalArgumentException("Can only be used in ActivityGroup");
		actGroup=(ActivityGroup)getContext();
		setWillNotDraw(false);
		DisplayMetrics dm=new DisplayMetrics();
		((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
		density=dm.density;
		barBG=getResources().getDrawable(R.drawable.bg_tabbar);
		badgeBG=getResources().getDrawable(R.drawable.badge);
		highlight=((BitmapDrawable)getResources().getDrawable(R.drawable.bg_tab_highlight)).getBitmap();
		tooltipMiddle=((BitmapDrawable)getResources().getDrawable(R.drawable.tooltip_mid)).getBitmap();
		tooltipRight=getResources().getDrawable(R.drawable.tooltip_right);
		tooltipLeft=getResources().getDrawable(R.drawable.tooltip_left);
		textPaint=new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(0xffffffff);
		textPaint.setTextSize(21*density);
		// A shadow radius of exactly 0 removes the shadow layer, so a tiny radius keeps a hard
		// one-pixel drop shadow.
		textPaint.setShadowLayer((density>1 ? 1 : 0.000001f), 0, 1, 0xff000000);
		badgePaint=new Paint();
		badgePaint.setAntiAlias(true);
		badgePaint.setColor(0xffffffff);
		badgePaint.setTextSize(12*density);
		badgePaint.setTypeface(Typeface.create(badgePaint.getTypeface(), Typeface.BOLD));
		badgePaint.setShadowLayer(0.000001f, 0, 1, 0xff000000);
		// Added last so it draws above the tab content views, which doSwitchTab inserts at index
		// 0.
		tabsView=new TabsView(getContext());
		addView(tabsView);
	}

	/**
	 * Title and icon are resource ids; the first tab added becomes visible immediately so the bar
	 * never starts empty.
	 */
	public void addTab(int title, int icon, Class activity){
		Tab t=new Tab();
		t.title=getResources().getString(title);
		t.icon=getResources().getDrawable(icon);
		t.contentActivity=activity;
		tabs.add(t);
		if(tabs.size()==1){ // don't animate the first tab switch
			doSwitchTab(0);
		}
	}

	public View getTabsView(){
		return tabsView;
	}



	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if(!changed)
			return;

		barBG.setBounds(new Rect(left, (int)(bottom-BAR_HEIGHT*density), right, bottom));

		// Only on a size change is the highlight recomputed for the new width.
		updateHighlightOffset(currentTab, (right-left));
	}

	/**
	 * Each tab's activity uses the id "a" plus its index. On first show its decor view gets a
	 * bottom margin of one bar height so content ends above the bar; later switches call
	 * startActivity again with the same id and reuse the view already added.
	 */
	private void doSwitchTab(int num){
		Tab tab=tabs.elementAt(num);
		if(tab.contentView==null){
			tab.contentView=actGroup.getLocalActivityManager().startActivity("a"+num, new Intent(actGroup, tab.contentActivity)).getDecorView();
			FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			lp.bottomMargin=(int)(BAR_HEIGHT*density);
			tab.contentView.setLayoutParams(lp);
			addView(tab.contentView, 0);
		}else{
			actGroup.getLocalActivityManager().startActivity("a"+num, new Intent(actGroup, tab.contentActivity));
		}
		for(int i=0;i<tabs.size();i++){
			if(tabs.elementAt(i).contentView!=null)
				tabs.elementAt(i).contentView.setVisibility(i==num ? VISIBLE : GONE);
		}
	}

	/**
	 * Out-of-range indexes are ignored. With animation, currentTab only changes after
	 * ANIM_DURATION; without it, content and highlight change at once.
	 */
	public void setCurrentTab(int num, boolean animate){
		if(num<0 || num>=tabs.size())
			return;
		if(animate){
			switchTab(num);
		}else{
			doSwitchTab(num);
			currentTab=num;
			updateHighlightOffset(currentTab, getWidth());
		}
	}

	private void switchTab(int num){
		switchTab(this.currentTab, num);
	}

	/**
	 * from may be fractional, as when a drag is released. Within one slot of the target, content
	 * switches now; otherwise it switches when the animation ends. Example: release at 1.4 onto
	 * tab 1 switches now and slides 1.4 to 1; tab 0 to tab 2 switches after 200 ms.
	 */
	private void switchTab(final float from, final int _num){
		if(_num>=tabs.size())
			return;
		if(_num<0)
			return;
		if(Math.abs(from-_num)<1.0f)
			doSwitchTab(_num);
		Animation a=new TabSwitchAnimation(from, _num);
		a.setInterpolator(new DecelerateInterpolator());
		a.setDuration(ANIM_DURATION);
		startAnimation(a);
		// While true, onDraw draws every icon with the split clip so icons change look as the
		// highlight passes over them.
		animating=true;
		postDelayed(new Runnable(){
			public void run(){
				if(Math.abs(from-_num)>=1.0f)
					doSwitchTab(_num);
				currentTab=_num;
				animating=false;
			}
		}, ANIM_DURATION);
	}

	/**
	 * barWidth is every slot plus one extra gap. Example, density 2, four tabs: 123*4+3=495. In a
	 * 720 px view the strip is centred (tabsOffset -112.5) and position 1 gives 123+3+112.5=238.5.
	 * In a 400 px view the strip scrolls with pos: pos 2 gives tabsOffset 95*2/4=47.5 and
	 * highlight 246+3-47.5=201.5.
	 */
	private void updateHighlightOffset(float pos, float width){
		float barWidth=(TAB_WIDTH+TAB_SPACING)*density*tabs.size()+TAB_SPACING*density;
		if(width-barWidth<0){
			tabsOffset=-(width-barWidth)*(pos/tabs.size());
		}else{
			tabsOffset=-(width/2f-barWidth/2f);
		}
		highlightOffset=(TAB_WIDTH+TAB_SPACING)*density*pos+TAB_SPACING*density-tabsOffset;
		tabsView.invalidate();
	}

	/**
	 * A negative index is ignored; an index past the current tabs is retried every second until
	 * that tab exists. A null badge hides it. postInvalidate lets callers off the UI thread
	 * request the redraw.
	 */
	public void setTabBadge(final int num, final String badge){
		if(num<0)
			return;
		if(num>=tabs.size()){
			postDelayed(new Runnable(){
				public void run(){
					setTabBadge(num, badge);
				}
			}, 1000);
			return;
		}
		tabs.elementAt(num).badge=badge;
		tabsView.postInvalidate();
	}

	private class Tab {
		public String title, badge;
		/**
		 * Null until the tab is first shown.
		 */
		public View contentView;
		public Drawable icon;
		public Class contentActivity;
	}

	private class TabsView extends View{
		/**
		 * Latest finger x while a drag start is pending; the timer task reads it.
		 */
		float _x=0;

		public TabsView(Context context) {
			super(context);
		}

		@Override
		public void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			// Covers drawing before a size-changing layout has placed the strip.
			if(tabsOffset==0){
				updateHighlightOffset(currentTab, getWidth());
			}

			barBG.setBounds(new Rect(0, getHeight()-Connector.scale(48), getWidth(), getHeight()));
			barBG.draw(canvas);
			canvas.drawBitmap(highlight, Math.round(highlightOffset), getHeight()-highlight.getHeight(), null);

			for(int i=0;i<tabs.size();i++){
				int iconWidth=tabs.elementAt(i).icon.getIntrinsicWidth(), iconHeight=tabs.elementAt(i).icon.getIntrinsicHeight(), tabWidth=(int)(TAB_WIDTH*density), margin=(int)(3*density);
				int barHeight=(int)(BAR_HEIGHT*density);
				// Left pixel edge of slot i; with the numbers above, slot 1 starts at
				// round(238.5)=239, matching the highlight.
				int offset=Math.round(-tabsOffset+i*(TAB_WIDTH+TAB_SPACING)*density+TAB_SPACING*density);
				Rect iconBounds=new Rect(offset+tabWidth/2-iconWidth/2, getHeight()-barHeight+barHeight/2-iconHeight/2, offset+tabWidth/2+iconWidth/2, getHeight()-barHeight+barHeight/2+iconHeight/2);
				tabs.elementAt(i).icon.setBounds(iconBounds);

				// Draw the icon normally everywhere except under the highlight, then again in
				// selected state clipped to the highlight, so a partly covered icon shows both
				// looks.
				if(currentTab==i || animating || dragging){
					canvas.save();
					canvas.clipRect(new RectF(0, getHeight()-highlight.getHeight(), highlightOffset, getHeight()-highlight.getHeight()+highlight.getHeight()));
					canvas.clipRect(new RectF(highlightOffset+highlight.getWidth(), getHeight()-highlight.getHeight(), canvas.getWidth(), getHeight()-highlight.getHeight()+highlight.getHeight()), Region.Op.UNION);
				}
				tabs.elementAt(i).icon.draw(canvas);
				if(currentTab==i || animating || dragging){
					canvas.restore();
					canvas.save();
					canvas.clipRect(new RectF(highlightOffset, getHeight()-highlight.getHeight(), highlightOffset+highlight.getWidth(), getHeight()-highlight.getHeight()+highlight.getHeight()));
					tabs.elementAt(i).icon.setState(new int[]{android.R.attr.state_selected});
					tabs.elementAt(i).icon.draw(canvas);
					// Reset so later draws of the same drawable use the normal state.
					tabs.elementAt(i).icon.setState(new int[]{});
					canvas.restore();
				}

				if(tabs.elementAt(i).badge!=null){
					String badge=tabs.elementAt(i).badge;
					float badgeTextWidth=badgePaint.measureText(badge), textOffset=0;
					Rect textPadding=new Rect();
					badgeBG.getPadding(textPadding);
					float badgeWidth=textPadding.left+badgeTextWidth+textPadding.right;
					// Badges are never narrower than the background image; shorter text is
					// centred. Example: intrinsic 40, padding 8+8, text 10 gives 26, so textOffset
					// 7 and width 40.
					if(badgeWidth<badgeBG.getIntrinsicWidth()){
						textOffset=(badgeBG.getIntrinsicWidth()-badgeWidth)/2;
						badgeWidth=badgeBG.getIntrinsicWidth();
					}
					// Right-aligned to the slot's right edge, margin below the top of the bar.
					badgeBG.setBounds(new Rect((int)(offset+tabWidth-badgeWidth), getHeight()-barHeight+margin, offset+tabWidth, getHeight()-barHeight+badgeBG.getIntrinsicHeight()+margin));
					badgeBG.draw(canvas);
					canvas.drawText(badge, offset+tabWidth-badgeWidth+textPadding.left+textOffset, getHeight()-barHeight-badgePaint.ascent()+badgePaint.descent()+margin-1, badgePaint);
				}
			}

			// A 210 dp tooltip above the bar, centred on the highlight and kept inside the view;
			// its middle pointer follows the highlight centre but is pushed inward near either
			// edge, and the side pieces stretch to fill the rest.
			if(dragging){
				int ttH=tooltipMiddle.getHeight(), ttW=(int)(210*density);
				int ttMidX=(int)(highlightOffset+highlight.getWidth()/2);
				int ttX=(int)(highlightOffset+highlight.getWidth()/2-ttW/2);
				if(ttX<0)
					ttX=0;
				if(ttX+ttW>canvas.getWidth()){
					ttX=getWidth()-ttW;
				}
				if(ttMidX/density-tooltipMiddle.getWidth()/2<18){
					ttMidX=(int)(18*density+tooltipMiddle.getWidth()/2*density);
				}
				if(ttMidX/density+18+tooltipMiddle.getWidth()/2f>canvas.getWidth()/density){
					ttMidX=(int)(canvas.getWidth()-18*density-tooltipMiddle.getWidth()/2*density);
				}

				tooltipLeft.setBounds(new Rect(ttX, (int)(getHeight()-BAR_HEIGHT*density-ttH), ttMidX-tooltipMiddle.getWidth()/2, (int)(getHeight()-BAR_HEIGHT*density)));
				tooltipLeft.draw(canvas);
				canvas.drawBitmap(tooltipMiddle, ttMidX-tooltipMiddle.getWidth()/2, getHeight()-BAR_HEIGHT*density-ttH, null);
				tooltipRight.setBounds(new Rect(Math.round(ttMidX+tooltipMiddle.getWidth()/2+0.4f*density), (int)(getHeight()-BAR_HEIGHT*density-ttH), ttX+ttW, (int)(getHeight()-BAR_HEIGHT*density)));
				tooltipRight.draw(canvas);

				int iconWidth=tabs.elementAt(dragCurrentTab).icon.getIntrinsicWidth(), iconHeight=tabs.elementAt(dragCurrentTab).icon.getIntrinsicHeight();
				String title=tabs.elementAt(dragCurrentTab).title;
				float textWidth=textPaint.measureText(title);
				// Shifts the text right by half the icon width plus 3 dp so icon, gap and title
				// together are centred; the icon ends 6 dp left of the text.
				float textLeft=ttW/2+ttX-textWidth/2+iconWidth/2+6*density/2;
				canvas.drawText(title, textLeft, getHeight()-BAR_HEIGHT*density-ttH+33*density+12*density, textPaint);

				Rect iconBounds=new Rect((int)(textLeft-iconWidth-6*density), (int)(getHeight()-BAR_HEIGHT*density-ttH+9*density+30*density-iconHeight/2), (int)(textLeft-6*density), (int)(getHeight()-BAR_HEIGHT*density-ttH+9*density+30*density+iconHeight/2));
				tabs.elementAt(dragCurrentTab).icon.setBounds(iconBounds);
				tabs.elementAt(dragCurrentTab).icon.setState(new int[]{android.R.attr.state_pressed});
				tabs.elementAt(dragCurrentTab).icon.draw(canvas);
				tabs.elementAt(dragCurrentTab).icon.setState(new int[]{});
			}
		}

		@Override
		public boolean onTouchEvent(final MotionEvent ev) {
			// Only presses inside the bar strip are handled here; returning true keeps later move
			// and up events coming to this view.
			if(ev.getAction()==MotionEvent.ACTION_DOWN && ev.getY()>getHeight()-BAR_HEIGHT*density){
				// Slot under the finger. Example, density 2, tabsOffset -112.5, x=300: 187.5/123 =
				// 1.52, so slot 1. setCurrentTab ignores a slot outside the tabs.
				int offset=(int)Math.floor((ev.getX()+tabsOffset)/(TAB_WIDTH*density+TAB_SPACING*density));
				if(offset==currentTab){
					dragging=true;
					dragOffset=ev.getX()-highlightOffset;
				}else{
					setCurrentTab(offset, false);
					_x=ev.getX();
					TimerTask task=new TimerTask(){
						public void run(){
							synchronized(ExtendedTabBar.this){
								// A release that came first has cancelled the drag start.
								if(setDragTimer==null)
									return;
								setDragTimer=null;
								dragging=true;
								dragOffset=_x-highlightOffset;
								// If the finger moved off the highlight, grab it by its middle
								// instead.
								if(dragOffset<0 || dragOffset>highlight.getWidth())
									dragOffset=highlight.getWidth()/2;
							}
						}
					};
					setDragTimer=new Timer();
					setDragTimer.schedule(task, 200);
				}
				return true;
			}
			// Lifting before the timer fires cancels the drag start; moving keeps _x current so a
			// late start uses the newest position.
			synchronized(ExtendedTabBar.this){
				if(ev.getAction()==MotionEvent.ACTION_UP && setDragTimer!=null){
					setDragTimer.cancel();
					setDragTimer=null;
				}
				if(ev.getAction()==MotionEvent.ACTION_MOVE && setDragTimer!=null){
					_x=ev.getX();
				}
			}
			if(dragging){
				if(ev.getAction()==MotionEvent.ACTION_MOVE){
					// Fractional slot of the highlight's left edge, so the highlight follows the
					// finger smoothly while the tooltip shows the nearest valid tab.
					float tab=(ev.getX()+tabsOffset-dragOffset)/(TAB_WIDTH*density+TAB_SPACING*density);
					dragCurrentTab=Math.max(Math.min(Math.round(tab), tabs.size()-1), 0);
					updateHighlightOffset(tab, getWidth());
					tabsView.invalidate();
				}
				if(ev.getAction()==MotionEvent.ACTION_UP){
					float tab=(ev.getX()+tabsOffset-dragOffset)/(TAB_WIDTH*density+TAB_SPACING*density);
					// Snaps to the nearest valid tab, animating from the fractional release
					// position.
					switchTab(tab, Math.max(Math.min(Math.round(tab), tabs.size()-1), 0));
					dragging=false;
				}
				return true;
			}
			return super.onTouchEvent(ev);
		}
	}

	/**
	 * Transforms nothing itself; each frame moves the highlight from one tab position to another
	 * along the interpolated time, e.g. 0 to 2 at time 0.5 places it at 1.
	 */
	private class TabSwitchAnimation extends Animation{
		public TabSwitchAnimation(float from, float to){
			this.from=from;
			this.to=to;
			delta=to-from;
		}

		float from, to, delta;


		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			t.clear();
			float currentOffset=from+delta*interpolatedTime;
			updateHighlightOffset(currentOffset, getWidth());

		}


	}
}
