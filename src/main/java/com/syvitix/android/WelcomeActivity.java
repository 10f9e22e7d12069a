/*
 * Shows a ViewFlipper of pages with next and previous buttons. The screen is marked as shown as
 * soon as it is created, under a key that joins a fixed prefix with Connector.uid, so leaving
 * early with back still counts as seen.
 */
package com.syvitix.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ViewFlipper;

/**
 * Pages shown once per user after login. Next on the last page closes the screen.
 */
public class WelcomeActivity extends Activity {
	private ViewFlipper flipper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		// MainActivity starts this screen only while the key is missing for the current uid.
		getApplicationContext().getSharedPreferences((String) null, Context.MODE_PRIVATE).edit().putBoolean("welcome_screen_shown"+Connector.uid, true).commit();
		flipper=(ViewFlipper)findViewById(R.id.welcome_flipper);
		findViewById(R.id.welcome_btn_next).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// On the last page, next finishes the activity instead of calling showNext, which
				// would wrap around to the first page.
				if(flipper.getDisplayedChild()==flipper.getChildCount()-1)
					finish();
				else
					flipper.showNext();
			}
		});
		findViewById(R.id.welcome_btn_prev).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// showPrevious would wrap around from the first page to the last.
				if(flipper.getDisplayedChild()>0)
					flipper.showPrevious();
			}
		});
	}
}
