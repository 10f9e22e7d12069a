/*
 * A layout that opens the video player when tapped, passing the public vid and vtitle fields as
 * the "vid" and "title" extras that VideoPlayerActivity reads.
 */
package com.syvitix.android;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

public class VideoAttachView extends LinearLayout implements View.OnClickListener {
	/**
	 * Filled in by the code that builds the view, before any tap; onClick sends whatever they
	 * hold, null included.
	 */
	public String vid, vtitle;
	public VideoAttachView(Context context) {
		super(context);
		init();
	}
	public VideoAttachView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	/**
	 * Registers this view as its own click listener.
	 */
	private void init(){
		setOnClickListener(this);
	}

	public void onClick(View v) {
		Log.d("vk", "vclick");
		Intent intent=new Intent(getContext(), VideoPlayerActivity.class);
		intent.putExtra("vid", vid);
		intent.putExtra("title", vtitle);
		getContext().startActivity(intent);
	}
}
