/*
 * Shows the "trace" text extra in a scrolling TextView built in code, with no layout resource.
 */
package com.syvitix.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows the stack trace CrashHandler passes in the "trace" extra.
 */
public class CrashActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text=new TextView(this);
		text.setText(getIntent().getStringExtra("trace"));
		ScrollView scroll=new ScrollView(this);
		scroll.addView(text);
		setContentView(scroll);
	}
}
