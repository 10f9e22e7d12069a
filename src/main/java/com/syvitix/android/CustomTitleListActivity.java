/*
 * List activity that delegates its title bar and background tracking to a CustomTitleActivityImpl.
 * The helper is created inside each setContentView call, so inTab and customTitleResID must be set
 * before that call. Lifecycle and title-view methods also assume it has already run.
 */
package com.syvitix.android;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class CustomTitleListActivity extends ListActivity{
	public CustomTitleActivityImpl impl;
	public boolean inTab=false;
	public int customTitleResID=R.layout.window_title;

	@Override
	public void onAttachedToWindow(){
		// Asks for a 32-bit window format.
		getWindow().setFormat(PixelFormat.RGBA_8888);
	}
	
	public void addViewAtLeft(View v){
		impl.addViewAtLeft(v);
	}
	public void addViewAtRight(View v){
		impl.addViewAtRight(v);
	}
	/**
	 * Empty here; callers can invoke them whatever the subclass.
	 */
	public void showProgress(){};
	public void hideProgress(){};
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		Connector.currentContext=this;
		
	}
	@Override
	public void onPause(){
		super.onPause();
		// impl is null until setContentView has run, so pausing before that fails here.
		impl.onPause();
	}
	@Override
	public void onResume(){
		super.onResume();
		impl.onResume();
	}
	@Override
	public boolean onSearchRequested(){
		// Focuses an in-layout search field and opens the keyboard when one exists; otherwise
		// opens user search. Returning false keeps the system search UI from starting.
		if(findViewById(R.id.search_edit)!=null){
			findViewById(R.id.search_edit).requestFocus();
			InputMethodManager mgr=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.showSoftInput(findViewById(R.id.search_edit), 0);
		}else{
			startActivity(new Intent(this, UsersSearchActivity.class));
		}
		return false;
	}
	@Override
	public void setContentView(int layoutResID){
		// Each call builds a fresh helper, so views added through the previous one belong to the
		// replaced layout.
		impl=new CustomTitleActivityImpl(this, customTitleResID, inTab);
		super.setContentView(impl.createContentView(layoutResID));
	};
	@Override
	public void setContentView(View v){
		impl=new CustomTitleActivityImpl(this, customTitleResID, inTab);
		super.setContentView(impl.createContentView(v));
	};
}
