/*
 * Runs one MediaPlayer inside a background service that plays either a single AudioFile or a
 * playlist, driven by the integer "action" extra of each start intent. onStartCommand sends each
 * action to a method. playNewFile refreshes the notification, the widget and any attached views,
 * then on a worker thread either starts the player directly or first fetches the track URL through
 * an APIRequest. The MediaPlayer callbacks report back: completion advances the playlist, and an
 * IO error retries once with a fresh URL. A registered AudioPlayerView gets progress every 200 ms
 * from a Timer. onCreate must run before playback because it builds the notification that
 * playNewFile posts.
 */
package com.syvitix.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONObject;

/**
 * As a listener, the service turns buffering percent into secondary progress, moves on or clears
 * the UI when a track completes, and retries or reports when the player fails.
 */
public class AudioPlayerService extends Service implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener{

	/**
	 * Values of the "action" int extra read by onStartCommand; the widget and notification
	 * PendingIntents send the same values.
	 */
	public static final int ACTION_NEW_FILE=1;
	public static final int ACTION_NEW_PLAYLIST=2;
	public static final int ACTION_PLAY_PAUSE=3;
	public static final int ACTION_SHOW_PLAYER=4;
	public static final int ACTION_NEXT_TRACK=5;
	public static final int ACTION_PREV_TRACK=6;
	/**
	 * Assigned in onCreate, so it refers to the most recently created instance.
	 */
	public static AudioPlayerService sharedInstance;

	private static final int ID_NOTIFICATION=300;

	private MediaPlayer player=null;
	private Timer timer=null;
	/**
	 * Last buffering percent, 0–100; views get it multiplied by 10 to match the 0–1000 progress
	 * scale.
	 */
	private int nBuffered=0;
	private AudioFile currentFile=null;
	private AudioFile[] currentPlaylist=null;
	/**
	 * Index into currentPlaylist, -1 until a playlist is started; nextTrack and prevTrack wrap it
	 * so it stays in range.
	 */
	private int playlistPosition=-1;
	private NotificationManager nm;
	private Notification notification;
	private RemoteViews notificationViews;
	private RemoteViews widgetViews;
	private AudioPlayerView view;
	/**
	 * True from the moment a file is requested until onPrepared runs or setup fails; isPlaying
	 * counts it as playing, so the UI shows the pause state while loading.
	 */
	boolean initing=false;
	/**
	 * Views showing the current track's state; playNewFile empties the list, so views must re-add
	 * themselves for each new track.
	 */
	private Vector<AudioAttachView> attachViews=new Vector<AudioAttachView>();

	@Override
	public void onStart(Intent intent, int startId){
		// Older platform entry point, forwarded so both start paths share one dispatcher.
		onStartCommand(intent, 0, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		// A missing extra gives -1, which matches no case, so such an intent only returns
		// START_NOT_STICKY.
		int action=intent.getIntExtra("action", -1);
		Log.d("vk", "action="+action);
		switch(action){
			case ACTION_NEW_FILE:
				currentPlaylist=null;
				playNewFile((AudioFile)intent.getParcelableExtra("file"));
				break;
			case ACTION_NEW_PLAYLIST:
				// A Parcelable[] cannot be cast to AudioFile[], so the elements are copied into a
				// typed array; arraycopy checks each element's type at runtime.
				Parcelable[] parcels=intent.getParcelableArrayExtra("list");
				AudioFile[] playlist=new AudioFile[parcels.length];
				System.arraycopy(parcels, 0, playlist, 0, parcels.length);
				playNewPlaylist(playlist, intent.getIntExtra("position", 0));
				break;
			case ACTION_PLAY_PAUSE:
				togglePlayPause();
				break;
			case ACTION_SHOW_PLAYER:
				showPlayer(!intent.hasExtra("no_anim"), intent.hasExtra("from_notify"));
				break;
			case ACTION_NEXT_TRACK:
				nextTrack();
				break;
			case ACTION_PREV_TRACK:
				prevTrack();
				break;
		}
		// The system will not recreate the service with a null intent after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent arg0){
		return null;
	}

	private void playNewFile(final AudioFile file){
		Log.d("vk", "New file "+file);
		// A null file is ignored and leaves the current state untouched.
		if(file!=null){
			currentFile=file;
			registerRemoteControl();
			for(AudioAttachView v:attachViews){
				v.setPlaying(false);
			}
			attachViews.clear();
			if(view!=null){
				// Posted to the view's thread because playNewFile is also reached from player
				// callbacks and onError; a failure while updating the view is swallowed.
				view.post(new Runnable() { public void run() {
					try{
						view.setProgress(0, "0:00");
						view.setBuffered(0);
						view.displayInfo(file);
						if(currentPlaylist!=null){
							view.setNumber(playlistPosition+1, currentPlaylist.length);
						}
					} catch(Exception x){}
				} });
			}
			// Set before the list and notification refresh so they already treat the new track as
			// playing.
			initing=true;
			if(AudioListActivity.lastInstance!=null)
				AudioListActivity.lastInstance.updateList();
			notificationViews.setTextViewText(R.id.anotify_artist, file.artist);
			notificationViews.setTextViewText(R.id.anotify_title, file.title);
			nm.notify(ID_NOTIFICATION, notification);
			// The network request and setDataSource run off the calling thread.
			new Thread(new Runnable(){ public void run(){
				if(currentFile.url!=null)
					doStartPlayer();
				else{
					// With no URL, an "execute" request asks audio.getById for "oid_aid" (oid 5
					// and aid 42 give "5_42") and returns the first result's url; if reading the
					// response fails, initing is reset so the UI stops showing loading.
					new APIRequest("execute").param("code", "return API.audio.getById({\"audios\":\""+currentFile.oid+"_"+currentFile.aid+"\"})[0].url;").handler(new APIRequest.APIHandler() {
						public void success(JSONObject r) {
							try {
								currentFile.url=r.getString("response");
								doStartPlayer();
							} catch(Exception x){
								initing=false;
							}
						}
					}).exec();
				}
			} }).start();
			// Runs before the worker thread finishes, so the widget shows the new title while the
			// track is still loading.
			updateWidgets();
		}
	}

	private void playNewPlaylist(AudioFile[] playlist, int position){
		currentPlaylist=playlist;
		playlistPosition=position;
		// The position comes straight from the intent and must be a valid index into playlist.
		playNewFile(playlist[position]);
	}

	private void doStartPlayer(){
		if(player!=null){
			try{
				player.stop();
			}catch(Exception x){}
			player.release();
		}
		// Holds the same lock as the onPrepared UI runnable, so the display does not read player
		// while it is being replaced.
		synchronized (this){
			try{
				if(player!=null)
					player.release();
				Log.d("vk", "player starting");
				initing=true;
				nBuffered=0;
				player=new MediaPlayer();
				if(player==null){
					Log.e("vk", "Player=null");
					return;
				}
				player.setOnBufferingUpdateListener(this);
				player.setOnCompletionListener(this);
				player.setOnErrorListener(this);
				player.setDataSource(currentFile.url);
				Log.d("vk", "player preparing");
				// Playback starts only here; prepareAsync returns at once and the listener
				// finishes setup, then marks attached views as playing.
				player.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){ public void onPrepared(MediaPlayer mp){
					player.start();
					initing=false;
					if(AudioListActivity.lastInstance!=null)
						AudioListActivity.lastInstance.updateList();
					if(view!=null){
						view.post(new Runnable(){
							public void run(){
								synchronized(AudioPlayerService.this){
									view.displayInfo(currentFile);
									try{
										view.setPlaying(player.isPlaying());
									}catch(Exception x){}
								}
							}
						});
					}
					Log.d("vk", "player started");
					for(AudioAttachView v:attachViews){
						v.setPlaying(true);
					}
				} });
				player.prepareAsync();
			}catch(Exception xx){
				Log.w("vk", xx);
				initing=false;
			}
		}
	}

	/**
	 * Loading counts as playing; if the player throws from isPlaying because it is not in a valid
	 * state, the result falls back to initing.
	 */
	public boolean isPlaying(){
		boolean playing=false;
		if(player==null)
			playing=initing;
		else{
			try{
				playing=(initing || player.isPlaying());
			}catch(Exception x){
				playing=initing;
			}
		}
		return playing;
	}

	public void onBufferingUpdate(MediaPlayer mp, int percent){
		nBuffered=percent;
		if(this.view!=null){
			// Percent is scaled to the 0–1000 bar, e.g. 37% becomes 370.
			view.setBuffered(percent*10);
		}
	}

	public void onCompletion(MediaPlayer mp){
		for(AudioAttachView v:attachViews){
			v.setPlaying(false);
		}
		// With a playlist, nextTrack wraps at the end, so playback loops: finishing the last of 3
		// tracks goes to index 0.
		if(currentPlaylist!=null)
			nextTrack();
		else{
			nm.cancel(ID_NOTIFICATION);
			if(view!=null){
				view.post(new Runnable(){public void run(){
					view.setPlaying(false);
					view.setProgress(0, "0:00");
					view.setBuffered(0);
				}});
			}
		}
	}

	@Override
	public void onCreate(){
		sharedInstance=this;
		//Setup notification
		nm=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Built once here and reposted by nm.notify whenever the track or play state changes.
		notification=new Notification(R.drawable.ic_stat_notify_play, null, System.currentTimeMillis());
		notification.flags|=Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		notificationViews=new RemoteViews(getPackageName(), R.layout.audio_notification);
		Intent intent=new Intent(this, getClass());
		intent.putExtra("action", ACTION_SHOW_PLAYER);
		intent.putExtra("from_notify", true);
		// Tapping the notification goes back through the service as ACTION_SHOW_PLAYER with
		// from_notify, not straight to an activity.
		PendingIntent pi=PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(this, null, null, pi);
		notification.contentView=notificationViews;
	}

	@Override
	public void onDestroy(){
		if(player!=null)
			player.release();
		player=null;
		if(timer!=null)
			timer.cancel();
		nm.cancel(ID_NOTIFICATION);
		currentFile=null;
		// currentFile is cleared first so updateWidgets switches the widget to its welcome state.
		updateWidgets();
		super.onDestroy();
	}

	/**
	 * Fills a player layout from the current state; the header title is set only when the layout
	 * has one, showing "n of m" for a playlist.
	 */
	public void fillInfo(View _view){
		if(_view!=null){
			if(_view.findViewById(R.id.title_text_view)!=null){
				_view.findViewById(R.id.title_back_button).setVisibility(MainActivity.showBack ? View.VISIBLE : View.GONE);
				if(currentPlaylist!=null){
					((TextView)_view.findViewById(R.id.title_text_view)).setText(getResources().getString(R.string.player_num, playlistPosition+1, currentPlaylist.length));
				}else
					((TextView)_view.findViewById(R.id.title_text_view)).setText("");
			}
			// Without the artist view or a current file it stops before touching player fields.
			if(_view.findViewById(R.id.aplayer_artist)==null || currentFile==null){
				Log.e("vk", "WTF?!");
				return;
			}
			((TextView)_view.findViewById(R.id.aplayer_artist)).setText(currentFile.artist);
			((TextView)_view.findViewById(R.id.aplayer_title)).setText(currentFile.title);
			((TextView)_view.findViewById(R.id.aplayer_duration)).setText(currentFile.durationS);
			// Example: 125000 ms gives curr 125 and "2:05"; 30000 of 120000 ms gives 0.25, or 250
			// on the bar. A null or not-ready player throws, and these fields keep their old
			// values.
			try{
				int curr=player.getCurrentPosition()/1000;
				float progress=(float)player.getCurrentPosition()/(float)player.getDuration();
				String time=(curr/60)+":";
				if(curr%60 <10)
					time+="0";
				time+=(curr%60);
				((SeekBar)_view.findViewById(R.id.aplayer_progress)).setProgress((int)(progress*1000));
				((SeekBar)_view.findViewById(R.id.aplayer_progress)).setSecondaryProgress(nBuffered*10);
				((TextView)_view.findViewById(R.id.aplayer_time)).setText(time);
			}catch(Exception x){}
			((ImageView)_view.findViewById(R.id.aplayer_play)).setImageResource(isPlaying() ? R.drawable.ic_player_pause : R.drawable.ic_player_play);
		}
	}

	/**
	 * Wraps backward: from index 0 in a list of 4 it moves to 3. Without a playlist it does
	 * nothing.
	 */
	public void prevTrack(){
		if(currentPlaylist!=null){
			playlistPosition--;
			if(playlistPosition<0)
				playlistPosition=currentPlaylist.length-1;
			playNewFile(currentPlaylist[playlistPosition]);
		}
	}

	public void nextTrack(){
		if(currentPlaylist!=null){
			playlistPosition++;
			if(playlistPosition>=currentPlaylist.length)
				playlistPosition=0;
			playNewFile(currentPlaylist[playlistPosition]);
		}
	}

	/**
	 * Opens the activity only when no visible player view is registered, passing the playlist and
	 * position or the single file so it can show the same track; from_notify becomes the
	 * "from_remote" extra.
	 */
	public void showPlayer(boolean anim, boolean notify){
		if(view==null || view.getVisibility()==View.GONE){
			Intent intent=new Intent(getApplicationContext(), AudioPlayerActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if(currentPlaylist!=null){
				intent.putExtra("list", currentPlaylist);
				intent.putExtra("position", playlistPosition);
			}else
				intent.putExtra("file", currentFile);
			if(!anim)
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			if(notify){
				intent.putExtra("from_remote", true);
			}
			startActivity(intent);
		}
	}

	public void togglePlayPause(){
		if(player!=null){
			try{
				if(player.isPlaying()){
					player.pause();
					// Pausing removes the ongoing notification and resuming posts it again, so the
					// notification only shows while audio plays.
					nm.cancel(ID_NOTIFICATION);
					for(AudioAttachView v:attachViews){
						v.setPlaying(false);
					}
				}else{
					player.start();
					nm.notify(ID_NOTIFICATION, notification);
					for(AudioAttachView v:attachViews){
						v.setPlaying(true);
					}
				}
				if(this.view!=null)
					view.setPlaying(player.isPlaying());
				// An exception from the player in an invalid state skips the view and widget
				// refresh.
				updateWidgets();
			}catch(Exception x){}
		}
	}

	/**
	 * Only one player view is kept; registering replaces the old one and restarts the Timer, which
	 * starts at once and repeats every 200 ms.
	 */
	public void registerPlayerView(AudioPlayerView _view){
		view=_view;
		if(timer!=null){
			timer.cancel();
		}
		timer=new Timer();
		timer.schedule(new UpdateProgressTimerTask(), 0, 200);
		_view.post(new Runnable(){public void run(){
			if(currentFile!=null){
				view.displayInfo(currentFile);
				view.setBuffered(nBuffered*10);
				view.setPlaying(isPlaying());
				if(currentPlaylist!=null){
					view.setNumber(playlistPosition+1, currentPlaylist.length);
				}
			}
		}});
	}

	public void unregisterPlayerView(AudioPlayerView _view){
		// Only the currently registered view can unregister, so a late call from a replaced view
		// does not stop the new view's timer.
		if(view!=null && view.equals(_view)){
			timer.cancel();
			timer=null;
			view=null;
		}
	}

	/**
	 * progress is on the 0–1000 scale: with a 240000 ms track, 500 seeks to 240 * 500 = 120000 ms.
	 */
	public void seek(int progress){
		if(player!=null){
			try{
				player.seekTo((int)(player.getDuration()/1000f*progress));
			}catch(Exception x){}
		}
	}

	/**
	 * Runs on the Timer thread and posts the player reads to the view's thread.
	 */
	private class UpdateProgressTimerTask extends TimerTask{
		public void run(){
			if(player==null || view==null)
				return;
			view.post(new Runnable(){public void run(){
				try{
					int curr=player.getCurrentPosition()/1000;
					float progress=(float)player.getCurrentPosition()/(float)player.getDuration();
					String time=(curr/60)+":";
					if(curr%60 <10)
						time+="0";
					time+=(curr%60);
					view.setProgress((int)(progress*1000), time);
				}catch(Exception x){}
			}});
		}
	}

	public boolean onError(MediaPlayer mp, int what, int extra){
		// An IO error is retried once per AudioFile, guarded by retried; when the list activity
		// shows this owner's list during playlist playback, its reloadCurrentList is tried first,
		// and only a false result clears the URL and replays here.
		if(what==MediaPlayer.MEDIA_ERROR_UNKNOWN && extra==MediaPlayer.MEDIA_ERROR_IO && !currentFile.retried){
			if(AudioListActivity.lastInstance!=null && AudioListActivity.lastInstance.getOwnerID()==currentFile.oid && currentPlaylist!=null){
				if(!AudioListActivity.lastInstance.reloadCurrentList(playlistPosition)){
					currentFile.url=null;
					currentFile.retried=true;
					playNewFile(currentFile);
				}
			}else{
				currentFile.url=null;
				currentFile.retried=true;
				playNewFile(currentFile);
			}
		}else if(what==-38){
			return true;
		}else{
			Log.e("vk", "MediaPlayer error: "+what+", "+extra);
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.audio_play_error, what+","+extra), Toast.LENGTH_SHORT).show();
			// Returning false makes MediaPlayer call onCompletion, so a playlist moves on to the
			// next track after the toast.
			return false;
		}
		return true;
	}

	public int getAid(){
		return currentFile!=null ? currentFile.aid : -1;
	}

	/**
	 * Requires a current file; it changes the ids used by a later URL lookup.
	 */
	public void setCurrentFileIDs(int oid, int aid){
		currentFile.oid=oid;
		currentFile.aid=aid;
	}

	public AudioFile getCurrentFile(){
		return currentFile;
	}

	public int getOid(){
		return currentFile!=null ? currentFile.oid : -1;
	}

	public int getPlaylistPosition(){
		return playlistPosition;
	}

	/**
	 * Works only for the user's own track inside a playlist. It returns true when removing the
	 * track empties the list and stops playback, and false otherwise, including when the next
	 * track starts.
	 */
	public boolean removeCurrentFile(){
		if(currentFile.oid!=Connector.uid)
			return false;
		if(currentPlaylist==null)
			return false;
		AudioFile[] playlist=new AudioFile[currentPlaylist.length-1];
		if(playlist.length==0){
			try{
			nm.cancel(ID_NOTIFICATION);
			for(AudioAttachView v:attachViews){
				v.setPlaying(false);
			}
			if(player!=null)
				player.release();
			player=null;
			currentFile=null;
			currentPlaylist=null;
			updateWidgets();
			}catch(Exception x){
				return true;
			}
			return true;
		}
		// Copies the items before and after the position, e.g. length 5 at position 1: index 0,
		// then 3 items from index 2 into index 1.
		System.arraycopy(currentPlaylist, 0, playlist, 0, playlistPosition);
		System.arraycopy(currentPlaylist, playlistPosition+1, playlist, playlistPosition, currentPlaylist.length-1-playlistPosition);
		currentPlaylist=playlist;
		// Removing the last item wraps to the start: in a list of 3 at position 2, the new length
		// is 2, so the position becomes 0.
		if(playlistPosition>=currentPlaylist.length)
			playlistPosition=0;
		playNewFile(currentPlaylist[playlistPosition]);
		return false;
	}

	private void updateWidgets(){
		AppWidgetManager manager=AppWidgetManager.getInstance(this);
		// The RemoteViews and click intents are built once, on first use.
		if(widgetViews==null){
			widgetViews=new RemoteViews(getPackageName(), R.layout.widget_player);
			Intent intent=new Intent(this, AudioPlayerService.class);
			// Each intent gets a different action so Intent.filterEquals sees them as different
			// even though they share request code 0; without it, all four buttons would get one
			// PendingIntent.
			intent.setAction("PlayPause");
			intent.putExtra("action", ACTION_PLAY_PAUSE);
			PendingIntent pi=PendingIntent.getService(this, 0, intent, 0);
			widgetViews.setOnClickPendingIntent(R.id.w_player_play_pause, pi);
			intent=new Intent(this, AudioPlayerService.class);
			intent.setAction("Next");
			intent.putExtra("action", ACTION_NEXT_TRACK);
			pi=PendingIntent.getService(this, 0, intent, 0);
			widgetViews.setOnClickPendingIntent(R.id.w_player_next, pi);
			intent=new Intent(this, AudioPlayerService.class);
			intent.setAction("Prev");
			intent.putExtra("action", ACTION_PREV_TRACK);
			pi=PendingIntent.getService(this, 0, intent, 0);
			widgetViews.setOnClickPendingIntent(R.id.w_player_prev, pi);
			intent=new Intent(this, AudioPlayerService.class);
			intent.setAction("Show");
			intent.putExtra("action", ACTION_SHOW_PLAYER);
			intent.putExtra("from_notify", true);
			pi=PendingIntent.getService(this, 0, intent, 0);
			widgetViews.setOnClickPendingIntent(R.id.w_player_show, pi);
		}
		if(currentFile!=null){
			widgetViews.setTextViewText(R.id.w_player_artist, currentFile.artist);
			widgetViews.setTextViewText(R.id.w_player_title, currentFile.title);
			widgetViews.setViewVisibility(R.id.w_player_welcome, View.GONE);
			widgetViews.setViewVisibility(R.id.w_player_show, View.VISIBLE);
			widgetViews.setViewVisibility(R.id.w_player_play_pause, View.VISIBLE);
			widgetViews.setViewVisibility(R.id.w_player_next, View.VISIBLE);
			widgetViews.setViewVisibility(R.id.w_player_prev, View.VISIBLE);
		}else{
			widgetViews.setViewVisibility(R.id.w_player_welcome, View.VISIBLE);
			widgetViews.setViewVisibility(R.id.w_player_show, View.GONE);
			widgetViews.setViewVisibility(R.id.w_player_play_pause, View.GONE);
			widgetViews.setViewVisibility(R.id.w_player_next, View.GONE);
			widgetViews.setViewVisibility(R.id.w_player_prev, View.GONE);
		}
		// Loading counts as playing, so the pause icon shows while a track prepares.
		widgetViews.setImageViewResource(R.id.w_player_play_pause, isPlaying() ? R.drawable.ic_widget_pause : R.drawable.ic_widget_play);
		// Pushes the same views to every instance of the PlayerWidget provider.
		manager.updateAppWidget(new ComponentName(this, PlayerWidget.class), widgetViews);
	}

	public void addAttachView(AudioAttachView v){
		attachViews.add(v);
		// A newly attached view gets the current state at once.
		v.setPlaying(isPlaying());
	}

	public void removeAttachView(AudioAttachView v){
		attachViews.remove(v);
	}

	public void registerRemoteControl(){
		AudioManager am=(AudioManager) getSystemService(Context.AUDIO_SERVICE);
		try{
			// Found by reflection; on platforms without the method, the lookup throws, the
			// exception is ignored and media buttons are not routed.
			Method m=am.getClass().getMethod("registerMediaButtonEventReceiver", ComponentName.class);
			m.invoke(am, new ComponentName(this, MediaButtonReceiver.class));
		}catch(Exception x){}
	}

	public void unregisterRemoteControl(){
		AudioManager am=(AudioManager) getSystemService(Context.AUDIO_SERVICE);
		try{
			// Mirrors registerRemoteControl with the same receiver component, which must match for
			// removal.
			Method m=am.getClass().getMethod("unregisterMediaButtonEventReceiver", ComponentName.class);
			m.invoke(am, new ComponentName(this, MediaButtonReceiver.class));
		}catch(Exception x){}
	}
}
