/*
 * Row for an audio attachment that links itself to the shared player service. setData builds an
 * AudioFile from the attachment fields. If that track is already the service's current one,
 * setData registers the row so setPlaying keeps its icon in step. A tap either toggles the running
 * track, or starts the service with this file and polls until the service reports this track, and
 * registers only then.
 */
package com.syvitix.android;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Audio attachment (layout attach_audio). It gives itself id 10 so screens can find it again.
 * A tap plays the file through AudioPlayerService, or toggles play/pause when it is the current
 * file.
 */
public class AudioAttachView extends LinearLayout implements View.OnClickListener {
	/**
	 * Track id and owner id, which isCurrent compares with the service's current track.
	 */
	public int id, oid;
	public NewsEntry eToReturn;
	public Intent intentToReturn;
	private AudioFile file;

	public AudioAttachView(Context context, AttributeSet attrs){
		super(context, attrs);
		setId(10);
		setOnClickListener(this);
	}

	/**
	 * data is the audio object: aid, owner_id and url are read from it.
	 */
	public void setData(String artist, String title, HashMap<String, String> data, int duration){
		// parseInt throws if "aid" or "owner_id" is missing or not numeric.
		id=Integer.parseInt(data.get("aid"));
		oid=Integer.parseInt(data.get("owner_id"));
		file=new AudioFile(id, oid, artist, title, duration, data.get("url"));
		((TextView)findViewById(R.id.aa_artist)).setText(artist);
		((TextView)findViewById(R.id.aa_title)).setText(title);
		((TextView)findViewById(R.id.aa_duration)).setText(file.durationS);
		if(isCurrent())
			AudioPlayerService.sharedInstance.addAttachView(this);
	}

	/**
	 * Called by AudioPlayerService, possibly off the UI thread.
	 */
	public void setPlaying(final boolean playing){
		// Posting moves the icon change onto the UI thread, whatever thread the service calls
		// from.
		post(new Runnable(){
			public void run(){
				((ImageView)findViewById(R.id.aa_icon)).setImageResource(playing ? R.drawable.ic_pause : R.drawable.ic_play);
			}
		});
	}

	public void onClick(View v){
		if(isCurrent()){
			AudioPlayerService.sharedInstance.togglePlayPause();
			return;
		}
		Intent intent=new Intent(getContext(), AudioPlayerService.class);
		intent.putExtra("action", AudioPlayerService.ACTION_NEW_FILE);
		intent.putExtra("file", file);
		getContext().startService(intent);
		// The service drops its attached views when it switches files, so this view is attached
		// only once the service has switched to this file.
		post(new Runnable(){
			public void run(){
				// Checked again every 100 ms. This covers both the service not existing yet and
				// the service not having switched tracks yet.
				if(isCurrent())
					AudioPlayerService.sharedInstance.addAttachView(AudioAttachView.this);
				else
					postDelayed(this, 100);
			}
		});
	}

	private boolean isCurrent(){
		// False while the service has no instance, so a tap before the service exists always
		// starts it with this file.
		return AudioPlayerService.sharedInstance!=null && AudioPlayerService.sharedInstance.getOid()==oid && AudioPlayerService.sharedInstance.getAid()==id;
	}
}
