/*
 * Base activity that wraps every content view in a custom title bar built by
 * CustomTitleActivityImpl, and forwards resume and pause events to that bar. Each setContentView
 * call builds a new impl from the current customTitleResID, inTab and title-hidden values, so
 * these must be set before it. Until setContentView runs, impl is null, and addViewAtLeft or
 * addViewAtRight would throw.
 */
package com.syvitix.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

public class CustomTitleActivity extends Activity{
	public CustomTitleActivityImpl impl;
	public int customTitleResID=R.layout.window_title;
	public boolean inTab=false;
	private boolean titleHidden=false;
	public void addViewAtLeft(View v){ impl.addViewAtLeft(v); }
	public void addViewAtRight(View v){ impl.addViewAtRight(v); }
	public void showProgress(){}
	public void hideProgress(){}
	
	@Override
	public void setContentView(View view){
		impl=new CustomTitleActivityImpl(this, customTitleResID, inTab);
		impl.titleHidden=titleHidden;
		super.setContentView(impl.createContentView(view));
	}
	
	@Override
	public void setContentView(int layout){
		impl=new CustomTitleActivityImpl(this, customTitleResID, inTab);
		impl.titleHidden=titleHidden;
		super.setContentView(impl.createContentView(layout));
	}
	
	protected void hideTitle(){
	    // Android only accepts window feature requests before content is set, so call this before
	    // setContentView.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    titleHidden=true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Connector.currentContext=this;
	}
	
	@Override
	public void onResume(){
		super.onResume();
		if(impl!=null)
			impl.onResume();
	}
	
	@Override
	public void onPause(){
		super.onPause();
		if(impl!=null)
			impl.onPause();
	}
	
	@Override
	public void onAttachedToWindow(){
		getWindow().setFormat(PixelFormat.RGBA_8888);
	}
	
	@Override
	public boolean onSearchRequested(){
		// The search key focuses search_edit and opens the keyboard for it if the screen has one,
		// otherwise it opens UsersSearchActivity. It does nothing inside that activity itself.
		if(!(this instanceof UsersSearchActivity)){
			if(findViewById(R.id.search_edit)!=null){
				findViewById(R.id.search_edit).requestFocus();
				InputMethodManager imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				imm.showSoftInput(findViewById(R.id.search_edit), 0);
			}else{
				startActivity(new Intent(this, UsersSearchActivity.class));
			}
		}
		return false;
	}
}
