/*
 * Hosts an AudioPlayerView and keeps it registered with the player service only while the activity
 * is in the foreground. onResume starts a retry loop that calls register until it succeeds, and
 * onPause stops that loop and unregisters.
 */
package com.syvitix.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

/**
 * Full-screen player opened by AudioPlayerService.showPlayer. The registered AudioPlayerView
 * gets the current track from the service.
 */
public class AudioPlayerActivity extends Activity {
	private AudioPlayerView view;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// AudioPlayerView brings its own title bar.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		view=new AudioPlayerView(this);
		setContentView(view);
	}

	@Override
	public void onResume(){
		super.onResume();
		regViewRunnable.run();
	}

	@Override
	public void onPause(){
		// Must come before unregister. Otherwise a queued retry could register the view again
		// after the activity has paused.
		view.removeCallbacks(regViewRunnable);
		view.unregister();
		super.onPause();
	}

	// Retries every 25 ms until the service exists and takes the view.
	private Runnable regViewRunnable=new Runnable(){
		public void run(){
			if(!view.register())
				view.postDelayed(this, 25);
		}
	};
}
