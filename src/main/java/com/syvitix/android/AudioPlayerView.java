/*
 * Builds a full-screen player panel, with a dark title bar above the player layout, that passes
 * taps and seek-bar drags to the shared AudioPlayerService instance and shows the state that
 * service pushes back. Nothing is shown until register() hands this view to the service, which
 * then calls setPlaying, setProgress, setBuffered, setNumber, displayInfo and
 * enableControlButtons. The canUpdateProgress flag is shared by the seek-bar listener and
 * setProgress. addCurrentFile uses the file stored by displayInfo, so displayInfo must run before
 * the add button can be used.
 */
package com.syvitix.android;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

public class AudioPlayerView extends LinearLayout {
	TitleBarButton addBtn;
	AudioFile file;
	/**
	 * Set to false while the user drags the seek bar, so progress updates from the service don't
	 * move the thumb under the finger; it is set back to true once the chosen position has been
	 * sent.
	 */
	boolean canUpdateProgress=true;
	public boolean isRegistered = false;
	public AudioPlayerView(Context context) {
		super(context);
		init();
	}

	public AudioPlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init(){
		setOrientation(VERTICAL);
		View tb=inflate(getContext(), R.layout.window_black_title, null);
		// The title bar is 48 units high, scaled by Connector.scale for the screen.
		tb.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, Connector.scale(48)));
		addView(tb);
		
		TextView titleTxt=(TextView)tb.findViewById(R.id.title_text_view);
		titleTxt.setText("");
		
		View content=inflate(getContext(), R.layout.audio_player, null);
		content.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(content);
		
		
		addBtn=new TitleBarButton(getContext(), null, R.drawable.ic_add_black);
		addBtn.setBackgroundResource(R.drawable.btn_title_black);
		// The 12-unit side padding is multiplied by the display density, so at a density of 2.0 it
		// becomes 24 pixels on each side.
		addBtn.setPadding((int)(12*Connector.displayDensity), 0, (int)(12*Connector.displayDensity), 0);
		((ViewGroup)findViewById(R.id.title_buttons_container_right)).addView(addBtn);
		
		
		addBtn.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				addCurrentFile();
			}
		});
		
		findViewById(R.id.aplayer_play).setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				// The remote-control registration is chosen from the state before the toggle: if
				// audio is playing it is about to pause, so remote control is released; otherwise
				// it is registered as playback starts.
				if(AudioPlayerService.sharedInstance.isPlaying())
					AudioPlayerService.sharedInstance.unregisterRemoteControl();
				else
					AudioPlayerService.sharedInstance.registerRemoteControl();
				AudioPlayerService.sharedInstance.togglePlayPause();
			}
		});
		
		findViewById(R.id.aplayer_next).setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				AudioPlayerService.sharedInstance.nextTrack();
			}
		});
		
		findViewById(R.id.aplayer_prev).setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				AudioPlayerService.sharedInstance.prevTrack();
			}
		});
		
		((SeekBar)findViewById(R.id.aplayer_progress)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
				
			}

			public void onStartTrackingTouch(SeekBar arg0) {
				canUpdateProgress=false;
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				// The bar's own progress value is sent to the service, and that is the same scale
				// setProgress uses to move the bar, so a seek lands where the thumb was released.
				AudioPlayerService.sharedInstance.seek(seekBar.getProgress());
				canUpdateProgress=true;
			}
		});
		
		((TextView)findViewById(R.id.title_text_view)).setText("");
		((TextView)findViewById(R.id.aplayer_artist)).setText("");
		((TextView)findViewById(R.id.aplayer_title)).setText("");
	}
	
	/**
	 * Returns false and leaves isRegistered unchanged when no service instance exists yet, so the
	 * caller can try again later.
	 */
	public boolean register(){
		boolean res=false;
		if(AudioPlayerService.sharedInstance!=null){
			AudioPlayerService.sharedInstance.registerPlayerView(this);
			res=true;
			isRegistered=true;
		}
		return res;
	}
	
	/**
	 * Does nothing when the service is gone, and isRegistered then keeps its old value.
	 */
	public void unregister(){
		if(AudioPlayerService.sharedInstance!=null){
			AudioPlayerService.sharedInstance.unregisterPlayerView(this);
			isRegistered=false;
		}
	}
	
	public void setPlaying(boolean playing){
		((ImageView)findViewById(R.id.aplayer_play)).setImageResource(playing ? R.drawable.ic_player_pause : R.drawable.ic_player_play);
	}
	
	public void setProgress(int position, String posText){
		// Updates that arrive while the user drags are dropped, and the time text is skipped with
		// them, so the label and thumb stay together.
		if(canUpdateProgress){
			((SeekBar)findViewById(R.id.aplayer_progress)).setProgress(position);
			((TextView)findViewById(R.id.aplayer_time)).setText(posText);
		}
	}
	
	public void setNumber(int num, int maxNum){
		TextView txt=(TextView) findViewById(R.id.title_text_view);
		txt.setText(getResources().getString(R.string.player_num, num, maxNum));
	}
	
	public void setBuffered(int percent){
		((SeekBar)findViewById(R.id.aplayer_progress)).setSecondaryProgress(percent);
	}
	
	public void displayInfo(AudioFile f){
		file=f;
		// The add button is hidden when the file's owner id equals the signed-in user's uid,
		// because the track already belongs to that user.
		addBtn.setVisibility(f.oid==Connector.uid ? GONE : VISIBLE);
		TextView artistTxt=(TextView)findViewById(R.id.aplayer_artist);
		TextView titleTxt=(TextView)findViewById(R.id.aplayer_title);
		TextView durationTxt=(TextView)findViewById(R.id.aplayer_duration);
		artistTxt.setText(f.artist);
		titleTxt.setText(f.title);
		durationTxt.setText(f.durationS);
	}
	
	public void enableControlButtons(boolean enable){
		findViewById(R.id.aplayer_play).setEnabled(enable);
		findViewById(R.id.aplayer_next).setEnabled(enable);
		findViewById(R.id.aplayer_prev).setEnabled(enable);
	}
	
	/**
	 * Asks the API to add the displayed track, by its aid and oid, to the user's own list, and
	 * reports the result in a toast.
	 */
	public void addCurrentFile(){
		new APIRequest("audio.add")
		.param("aid", file.aid)
		.param("oid", file.oid)
		.handler(new APIRequest.APIHandler(){
			public void success(JSONObject res){
				Toast.makeText(getContext(), R.string.audio_added, Toast.LENGTH_SHORT).show();
				try{
					// After the add, the local record becomes the user's copy: oid becomes the
					// user's uid and aid becomes the new id from "response". The list and the
					// service are then pointed at that copy. Any exception here is only logged,
					// after the success toast has already been shown.
					file.oid=Connector.uid;
					file.aid=res.getInt("response");
					if(AudioListActivity.fromTab != null)
						AudioListActivity.fromTab.addFromTop(file);
					AudioPlayerService.sharedInstance.setCurrentFileIDs(file.oid, file.aid);
					addBtn.setVisibility(View.GONE);
				}catch(Exception x){
					Log.w("vk", x);
				}
			}
			public void fail(int ecode, String emsg){
				Toast.makeText(getContext(), R.string.audio_add_error, Toast.LENGTH_SHORT).show();
			}
		}).exec(this);
	}
	
	/**
	 * Every touch is consumed, so taps on empty parts of the panel never reach views underneath
	 * it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e){
		return true;
	}
}
