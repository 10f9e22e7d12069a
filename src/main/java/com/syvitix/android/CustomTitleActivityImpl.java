/*
 * Wraps an activity's content in a vertical layout with an optional inflated title bar above it,
 * sets up process-wide Connector state once, and tracks foreground/background state. Hosts
 * construct it with the title layout and tab flag, then call createContentView and pass the result
 * to their own setContentView. After that, addViewAtLeft and addViewAtRight can insert views into
 * the title's button containers. onPause and onResume share a static timer so that a background
 * stay of over 1.5 seconds switches long polling to slow mode, and the next resume switches it
 * back.
 */
package com.syvitix.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.acra.ErrorReporter;

public class CustomTitleActivityImpl{
	Vector<View> leftViews, rightViews;
	int titleResID=R.layout.window_title;
	boolean isInTab=false;
	Activity act;
	boolean wasPaused=false;
	public boolean titleHidden=false;
	public LinearLayout contentView;
	
	public CustomTitleActivityImpl(Activity act, int titleResID, boolean inTab){
		this.act=act;
		this.titleResID=titleResID;
		isInTab=inTab;
	}
	
	/**
	 * Must run before the host's setContentView, since Android rejects window feature requests
	 * once content has been added; inside a tab the window's title is left alone.
	 */
	private void beforeSetContentView(){
		if(!isInTab)
			act.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	/**
	 * Index 0 puts the newest view first. This works only after the title has been inflated and
	 * installed, or the container lookup returns null.
	 */
	public void addViewAtLeft(View v){
		((ViewGroup)act.findViewById(R.id.title_buttons_container_left)).addView(v, 0);
	}
	public void addViewAtRight(View v){
		((ViewGroup)act.findViewById(R.id.title_buttons_container_right)).addView(v);
	}
	public View createContentView(int layoutResID){
		View v=View.inflate(act, layoutResID, null);
		return createContentView(v);
	}
	public View createContentView(View _v){
		beforeSetContentView();
		contentView=new LinearLayout(act);
		contentView.setOrientation(LinearLayout.VERTICAL);
		// When titleHidden is set, the title is skipped, so the title-bar add methods have no
		// container to find.
		if(!titleHidden){
			View v=View.inflate(act, titleResID, null);
			v.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, Connector.scale(48)));
			contentView.addView(v);
			// Selecting the text view lets a marquee-style title scroll.
			v.findViewById(R.id.title_text_view).setSelected(true);
			((TextView)v.findViewById(R.id.title_text_view)).setText(act.getTitle());
		}
		_v.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		contentView.addView(_v);
		return contentView;
	}
	
	public void initGlobal(){
		initGlobal(true);
	}
	public void initGlobal(boolean checkAuth){
		// Connector.inited is static, so this setup runs once per process no matter how many
		// activities call it.
		if(Connector.inited)
			return;
		Connector.res=act.getResources();
		Connector.appContext=act.getApplicationContext();
		DisplayMetrics dm=new DisplayMetrics();
		act.getWindowManager().getDefaultDisplay().getMetrics(dm);
		Connector.displayDensity=dm.density;
		SharedPreferences prefs=act.getApplicationContext().getSharedPreferences((String) null, Context.MODE_PRIVATE);
		// With no stored "sid", the auth screen is started with request code 100. inited is still
		// set afterwards, so a later call will not retry the check.
		if(checkAuth){
			if(prefs.contains("sid")){
				Connector.uid=prefs.getInt("uid", 0);
				Connector.sid=prefs.getString("sid", null);
				Connector.secret=prefs.getString("secret", null);
				ErrorReporter.getInstance().putCustomData("vk_uid", ""+Connector.uid);
			}else{
				Intent intent=new Intent(act, AuthActivity.class);
				act.startActivityForResult(intent, 100);
			}
		}
		Connector.inited=true;
	}
	
	public void onCreate(){
		Connector.currentContext=act;
	}
	
	private static Timer backgroundTimer=null;
	public static boolean isInBG=false;
	
	// Switches long polling to slow mode once the app has stayed in the background
	private static class BackgroundTimerTask extends TimerTask{
		@Override
		public void run(){
			synchronized(CustomTitleActivityImpl.class){
				// A resume that came first has cancelled the switch.
				if(backgroundTimer==null)
					return;
				isInBG=true;
				Connector.longPoll.setSlowModeDelayed();
			}
		}
	}
	
	/**
	 * Example: pause then resume after 1 s, and the timer is cancelled before the task fires.
	 * Resume after 2 s, and isInBG is already true, so normal mode is restored.
	 */
	public void onPause(){
		backgroundTimer=new Timer();
		backgroundTimer.schedule(new BackgroundTimerTask(), 1500);
	}
	
	public void onResume(){
		Connector.currentContext=act;
		synchronized(CustomTitleActivityImpl.class){
			// cancel stops a task that has not run yet; nulling the field covers a task already
			// waiting on the lock.
			if(backgroundTimer!=null)
				backgroundTimer.cancel();
			backgroundTimer=null;
			if(isInBG){
				isInBG=false;
				Connector.longPoll.setNormalMode();
			}
		}
	}
}
