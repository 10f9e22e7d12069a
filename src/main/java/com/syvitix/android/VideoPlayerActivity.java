/*
 * Fullscreen player for one video. onCreate keeps the screen on and asks the API on a worker
 * thread for the video's files. It picks the mp4_360 stream, then mp4_240, or else hands a link to
 * another app and closes when that app returns. loaded() prepares a MediaPlayer off the UI thread
 * and attaches it to the surface, and the first buffering update reveals playback. A 250 ms loop
 * keeps the seek bar and time labels in step, and a Timer fades the overlay 2 s after the last
 * interaction. The destroyed flag, read and written under the activity's lock, stops a player
 * prepared after onDestroy from starting.
 */
package com.syvitix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class VideoPlayerActivity extends Activity implements Callback, OnBufferingUpdateListener, Runnable, OnSeekBarChangeListener, OnClickListener, OnCompletionListener{
	/**
	 * Created in loaded() on a worker thread and released in onDestroy; it stays null until then,
	 * so every UI handler checks it first.
	 */
	MediaPlayer player;
	SeekBar seekbar;
	/**
	 * started flips once, on the first buffering update; seeking pauses the position loop while
	 * the thumb is dragged.
	 */
	boolean started=false, seeking=false, destroyed=false;
	/**
	 * The pending overlay fade, replaced on each hideControls call.
	 */
	Timer hideTimer;
	WakeLock wakelock;
	String flvURL;
	
	private void gotURL(final String url){
		runOnUiThread(new Runnable(){public void run(){
			startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), 100500);
		}});
	}
	
	/**
	 * Any result, such as the return from the outside viewer started with code 100500, closes the
	 * player.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		finish();
	}
	
	/**
	 * Used for seconds in the time labels: 7 gives "07", 42 gives "42".
	 */
	public static String padTwoDigits(int num){
		return num>=10 ? num+"" : "0"+num;
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Connector.currentContext=this;
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Must come before setContentView further down, which fixes the window's features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Keeps the screen on during playback. It is not reference counted, so onPause, onResume
		// and onDestroy can release and acquire it whatever its state.
		wakelock=((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "VkVideoPlayer");
		wakelock.setReferenceCounted(false);
		wakelock.acquire();
		// The API request runs off the UI thread. A failure or an unexpected answer shows the
		// error dialog.
		new Thread(new Runnable(){public void run(){
			try{
				JSONObject res=Connector.sendApiRequest(new APIRequest("video.get").param("videos", getIntent().getStringExtra("vid")));
				if(res!=null && res.has("response")){
					// The video is read from index 1 of the response array, and its files object
					// holds the stream URLs.
					JSONObject file=res.getJSONArray("response").getJSONObject(1).getJSONObject("files");
					String url=file.optString("mp4_360");
					// The has() checks, not the returned strings, decide the stream: mp4_360
					// first, then mp4_240.
					if(!file.has("mp4_360"))
						url=file.optString("mp4_240");
					// Without either stream the video is handed to an outside viewer.
					if(!file.has("mp4_360") && !file.has("mp4_240")){
						if(file.has("external")){
							startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(file.optString("external"))), 100500);
						}else{
							startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(res.getJSONArray("response").getJSONObject(1).optString("player"))), 100500);
						}
						hideControls();
						return;
					}
					final String nurl=url;
					Log.d("vk", "playing "+nurl);
					runOnUiThread(new Runnable(){public void run(){loaded(nurl);}});
				}else
					showErrorDlg();
			}catch(Exception e){
				showErrorDlg();
			}
		}}).start();
		setContentView(R.layout.video_player);
		seekbar=(SeekBar)findViewById(R.id.video_seekbar);
		// Progress is in thousandths of the duration, so 1000 means the end; onStopTrackingTouch
		// and run() both scale by this.
		seekbar.setMax(1000);
		// Starts the position loop in run().
		seekbar.postDelayed(this, 250);
		seekbar.setOnSeekBarChangeListener(this);
		((SurfaceView)findViewById(R.id.video_surface_view)).getHolder().addCallback(this);
		((SurfaceView)findViewById(R.id.video_surface_view)).getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		((TextView)findViewById(R.id.video_title)).setText(getIntent().getStringExtra("title"));
		findViewById(R.id.video_surface_view).setOnClickListener(this);
		findViewById(R.id.video_btn).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Pausing shows the play icon and resuming shows the pause icon; either way the
				// overlay fades again 2 s later.
				if(player!=null){
					if(player.isPlaying()){
						player.pause();
						setPlayButton(true);
						hideControls();
					}else{
						player.start();
						setPlayButton(false);
						hideControls();
					}
				}
			}
		});
		((ProgressBar)findViewById(R.id.video_progress)).setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_light));
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// percent*10 maps 0–100 onto the 0–1000 scale: 45% gives 450.
		seekbar.setSecondaryProgress(percent*10);
		// The first update is taken as playback having begun, so the spinner goes and the pause
		// icon appears.
		if(!started){
			started=true;
			findViewById(R.id.video_progress).setVisibility(View.GONE);
			hideControls();
			setPlayButton(false);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
		
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Covers a surface created after the player already exists.
		if(player!=null)
			player.setDisplay(holder);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder arg0) {
		
	}
	
	public void showErrorDlg(){
		runOnUiThread(new Runnable(){
			public void run(){
				// A destroyed screen has no window left to show the dialog in.
				if(destroyed)
					return;
				new AlertDialog.Builder(VideoPlayerActivity.this).setTitle(R.string.error).setMessage(R.string.error_video).setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dlg, int which){
						finish();
					}
				}).show();
			}
		});
	}
	
	public void loaded(final String url){
		new Thread(new Runnable(){public void run(){
			// create() prepares synchronously and returns null on failure, which is why this runs
			// off the UI thread.
			player=MediaPlayer.create(VideoPlayerActivity.this, Uri.parse(url));
			if(player==null){
				showErrorDlg();
				return;
			}
			// onDestroy may have run while the player was prepared; the player is released then.
			synchronized(VideoPlayerActivity.this){
				if(destroyed){
					player.release();
					return;
				}
				player.setOnErrorListener(new OnErrorListener(){
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						Log.d("vk", "PLAYER ERROR "+what+","+extra);
						// Returning true marks the error as handled, so the completion listener is
						// not called for it.
						return true;
					}
				});
				player.setOnBufferingUpdateListener(VideoPlayerActivity.this);
				player.setOnCompletionListener(VideoPlayerActivity.this);
				player.setDisplay(((SurfaceView)findViewById(R.id.video_surface_view)).getHolder());
				player.start();
			}
		}}).start();
	}

	@Override
	public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {}

	@Override
	public void onStartTrackingTouch(SeekBar arg0) {
		seeking=true;
		cancelHideControls();
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if(player!=null)
			player.seekTo((int)((float)player.getDuration()*((float)seekBar.getProgress()/1000f)));
		seeking=false;
		hideControls();
	}

	@Override
	public void run() {
		try{
			if(player!=null && !seeking){
				// Position 30000 of 120000 gives 250 on the 0–1000 scale.
				int p=(int)(((float)player.getCurrentPosition()/(float)player.getDuration())*1000f);
				seekbar.setProgress(p);
				// Minutes, then padded seconds: 125000 ms gives "2:05".
				String cur=player.getCurrentPosition()/60000+":"+padTwoDigits(player.getCurrentPosition()/1000 % 60);
				String total=player.getDuration()/60000+":"+padTwoDigits(player.getDuration()/1000 % 60);
				((TextView)findViewById(R.id.video_time1)).setText(cur);
				((TextView)findViewById(R.id.video_time2)).setText(total);
			}
			// Reposting makes the loop run every 250 ms.
			seekbar.postDelayed(this, 250);
		}catch(Exception x){
		}
	}
	
	/**
	 * Runs on the Timer thread. It fades the overlay to transparent over 700 ms on the UI thread,
	 * then sets it GONE 750 ms later, once the fade is over.
	 */
	private class HideControlsTimerTask extends TimerTask{
		@Override
		public void run() {
			runOnUiThread(new Runnable(){public void run(){
				AlphaAnimation anim=new AlphaAnimation(1, 0);
				anim.setDuration(700);
				anim.setFillAfter(true);
				findViewById(R.id.video_overlay).startAnimation(anim);
				// Leaves cancelHideControls nothing to cancel after the fade has started.
				hideTimer=null;
			}});
			findViewById(R.id.video_overlay).postDelayed(new Runnable(){
				public void run(){
					findViewById(R.id.video_overlay).setVisibility(View.GONE);
				}
			}, 750);
		}
	}
	
	public void showControls(){
		// An overlay already shown is left alone, so repeated taps do not replay the fade-in.
		if(findViewById(R.id.video_overlay).getVisibility()==View.VISIBLE)
			return;
		findViewById(R.id.video_overlay).setVisibility(View.VISIBLE);
		AlphaAnimation anim=new AlphaAnimation(0, 1);
		anim.setDuration(200);
		anim.setFillAfter(true);
		findViewById(R.id.video_overlay).startAnimation(anim);
	}
	
	public void hideControls(){
		if(hideTimer!=null)
			hideTimer.cancel();
		// A cancelled Timer cannot be reused, so each call makes a new one; the overlay thus hides
		// 2 s after the last call.
		hideTimer=new Timer();
		hideTimer.schedule(new HideControlsTimerTask(), 2000);
	}
	
	public void cancelHideControls(){
		// Called while the thumb is dragged, so the overlay stays up until onStopTrackingTouch
		// schedules the fade again.
		if(hideTimer!=null){
			hideTimer.cancel();
			hideTimer=null;
		}
	}
	
	/**
	 * true shows the play icon (playback paused), false the pause icon.
	 */
	public void setPlayButton(boolean play){
		((ImageButton)findViewById(R.id.video_btn)).setImageResource(play ? R.drawable.ic_video_play : R.drawable.ic_video_pause);
	}

	@Override
	public void onClick(View v) {
		// A tap on the video shows the overlay and restarts its 2 s countdown.
		showControls();
		hideControls();
	}

	@Override
	public void onCompletion(MediaPlayer arg0) {
		// No hide is scheduled here, so the controls stay up with the play icon after playback
		// ends.
		showControls();
		setPlayButton(true);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// The lock is not reference counted, so pairing this with onResume needs no balance
		// checks.
		wakelock.release();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		wakelock.acquire();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Uses the same lock as loaded(), so a player is either released here or sees destroyed
		// there and is released without starting.
		synchronized(this){
			destroyed=true;
			if(player!=null){
				// stop() can throw when the player is in a state that does not allow it; release
				// still runs.
				try{player.stop();}catch(Exception x){}
				player.release();
			}
		}
		wakelock.release();
	}
}
