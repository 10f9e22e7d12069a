/*
 * Exercises the audio player service together with the views that follow it: a news attachment,
 * the notification, the player screen, media buttons, phone calls and the home-screen widget. Each
 * test starts the service from intents built the same way as AudioAttachView and AudioListActivity
 * build theirs. It then waits through playing or waitTicking, with the main looper's clock
 * advancing, until the service and views reach the expected state, and only then asserts. setUp
 * points Connector at the test application, and tearDown resets the static flags so tests stay
 * independent.
 */
package com.syvitix.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.syvitix.backend.Backend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Playback, calls during playback, media buttons and the player widget. MediaPlayer is Robolectric's shadow. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerJobsTest {
	Application app;

	@Before
	public void setUp(){
		app=RuntimeEnvironment.getApplication();
		Connector.appContext=app;
		Connector.res=app.getResources();
		Connector.displayDensity=1;
		// Every media source reports 185000 ms, matching the 185 s track length; the player screen
		// shows it as 3:05.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(185000, 0));
	}

	@After
	public void tearDown(){
		// sharedInstance and receiveEvents are static, so values left by one test would carry into
		// the next.
		AudioPlayerService.sharedInstance=null;
		MediaButtonReceiver.receiveEvents=true;
	}

	/** Like TestBackend.waitFor, but the main looper's clock runs too (the app retries with postDelayed). */
	static void waitTicking(Callable<Boolean> cond) throws Exception{
		// Each check first advances the main looper by 50 ms, so delayed posts fire while the test
		// waits.
		TestBackend.waitFor(() -> { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); return cond.call(); });
	}

	static MediaPlayer player(AudioPlayerService s){
		// The player is a private field of the service, read by reflection so the test can inspect
		// and drive its shadow.
		return ReflectionHelpers.getField(s, "player");
	}

	/** Waits until the service plays track aid from its own URL. */
	static void playing(AudioPlayerService s, int aid) throws Exception{
		// The data source must be this track's own URL, so a player still set to the previous
		// track does not end the wait after a switch.
		waitTicking(() -> s.getAid()==aid && !s.initing && player(s)!=null && player(s).isPlaying()
				&& DataSource.toDataSource("http://127.0.0.1/"+aid+".mp3").equals(shadowOf(player(s)).getDataSource()));
	}

	static AudioFile track(int aid, String title){
		// Every track has the same owner, artist and length; only aid, title and URL tell them
		// apart.
		return new AudioFile(aid, 5, "Artist", title, 185, "http://127.0.0.1/"+aid+".mp3");
	}

	/** The intents AudioAttachView (one file) and AudioListActivity (a list and a position) build. */
	static Intent fileIntent(int aid, String title){
		return new Intent(RuntimeEnvironment.getApplication(), AudioPlayerService.class).putExtra("action", AudioPlayerService.ACTION_NEW_FILE).putExtra("file", track(aid, title));
	}

	static Intent listIntent(int position, AudioFile... list){
		return new Intent(RuntimeEnvironment.getApplication(), AudioPlayerService.class).putExtra("action", AudioPlayerService.ACTION_NEW_PLAYLIST).putExtra("list", list).putExtra("position", position);
	}

	static ServiceController<AudioPlayerService> start(Intent in) throws Exception{
		// Delivers the intent with start id 1; later commands in a test use higher ids.
		ServiceController<AudioPlayerService> c=Robolectric.buildService(AudioPlayerService.class, in).create().startCommand(0, 1);
		// The expected aid is the single file's, or the list entry at position, which defaults to
		// 0.
		playing(c.get(), ((AudioFile)(in.hasExtra("file") ? in.getParcelableExtra("file") : in.getParcelableArrayExtra("list")[in.getIntExtra("position", 0)])).aid);
		return c;
	}

	static String text(View root, int id){
		return ((TextView)root.findViewById(id)).getText().toString();
	}

	static int icon(View root, int id){
		// Icons are compared by the resource id each drawable was created from.
		return shadowOf(((ImageView)root.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void audioInPostPlaysShowsNotificationAndPlayer() throws Exception{
		Activity act=Robolectric.buildActivity(Activity.class).setup().get();
		// Builds a post whose only attachment is audio track 7, so the inflated item shows an
		// audio attachment view.
		NewsEntry e=new NewsEntry(new JSONObject("{id:1,from_id:5,date:1700000000,text:'',comments:{count:0},likes:{count:0},"
				+"attachment:{type:'audio',audio:{aid:7,owner_id:5,performer:'Artist',title:'Song',duration:185,url:'http://127.0.0.1/7.mp3'}}}"),
				new HashMap<>(), new HashMap<>(), "from_id", "id");
		NewsItemView item=(NewsItemView)View.inflate(act, R.layout.news_item, null);
		item.setData(e);
		act.setContentView(item);
		AudioAttachView att=item.findViewById(10);
		att.performClick();
		// The click only records a service start; the test builds the service from that recorded
		// intent to run it.
		AudioPlayerService svc=Robolectric.buildService(AudioPlayerService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
		playing(svc, 7);
		waitTicking(() -> icon(att, R.id.aa_icon)==R.drawable.ic_pause);
		NotificationManager nm=(NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n=shadowOf(nm).getNotification(300);
		// Playback must post an ongoing notification that names the title and artist.
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT)!=0);
		// Applying the RemoteViews gives real views whose texts can be read.
		View nv=n.contentView.apply(app, null);
		assertEquals("Song", text(nv, R.id.anotify_title));
		assertEquals("Artist", text(nv, R.id.anotify_artist));
		// the notification asks the service to show the player
		Robolectric.buildService(AudioPlayerService.class, shadowOf(n.contentIntent).getSavedIntent()).startCommand(0, 2);
		Intent open=shadowOf(app).getNextStartedActivity();
		// The service answers the notification's intent by starting the player activity, checked
		// here by class name.
		assertEquals(AudioPlayerActivity.class.getName(), open.getComponent().getClassName());
		AudioPlayerActivity pa=Robolectric.buildActivity(AudioPlayerActivity.class, open).setup().get();
		View pv=pa.getWindow().getDecorView();
		// The player screen fills in after posted updates, so the test waits for the title and
		// pause icon before reading the other fields.
		waitTicking(() -> "Song".equals(text(pv, R.id.aplayer_title)) && icon(pv, R.id.aplayer_play)==R.drawable.ic_player_pause);
		assertEquals("Artist", text(pv, R.id.aplayer_artist));
		assertEquals("3:05", text(pv, R.id.aplayer_duration));
		// the end of a lone track drops the notification and resets the views
		shadowOf(player(svc)).invokeCompletionListener();
		// The notification is checked right after completion, while the icons are waited for: the
		// completion handling removes the notification itself, and the icon updates arrive later.
		assertNull(shadowOf(nm).getNotification(300));
		waitTicking(() -> icon(att, R.id.aa_icon)==R.drawable.ic_play && icon(pv, R.id.aplayer_play)==R.drawable.ic_player_play);
	}

	@Test
	public void callPausesAndResumesPlayback() throws Exception{
		// Playback is already running when MainActivity is created, as when a call comes in during
		// a song.
		AudioPlayerService svc=start(fileIntent(1, "Song")).get();
		// An empty data set is enough; the backend only has to answer MainActivity's startup
		// requests.
		Backend server=TestBackend.start("{users:[],friendships:[],requests:[],posts:[],messages:[],groups:[]}");
		try{
			TestBackend.allowActivityGroups();
			MainActivity main=Robolectric.buildActivity(MainActivity.class).setup().get();
			TelephonyManager tm=(TelephonyManager)main.getSystemService(Context.TELEPHONY_SERVICE);
			// The shadow notifies call-state listeners as soon as the state is set, so these
			// asserts need no wait.
			shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
			assertFalse(svc.isPlaying());
			// While the phone rings, media buttons are ignored as well as playback being paused.
			assertFalse(MediaButtonReceiver.receiveEvents);
			shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
			assertTrue(svc.isPlaying());
			assertTrue(MediaButtonReceiver.receiveEvents);
			// MainActivity adds the sliding player to its window
			waitTicking(() -> main.slidingPlayerView.getParent()==main.getWindow().getDecorView());
		}finally{
			server.stop();
		}
	}

	void press(int key, int action){
		// Sends the broadcast that follows a media key, then runs the main looper so the receiver
		// has handled it before the caller asserts.
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, key)));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void mediaButtonsDriveTheService() throws Exception{
		AudioPlayerService svc=start(listIntent(0, track(1, "A"), track(2, "B"), track(3, "C"))).get();
		press(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.ACTION_DOWN);
		playing(svc, 2);
		// An up event must not change tracks; otherwise PREVIOUS below would land on track 2
		// instead of 1.
		press(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.ACTION_UP);
		press(KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.ACTION_DOWN);
		playing(svc, 1);
		press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.ACTION_DOWN);
		assertFalse(svc.isPlaying());
		// The headset hook toggles playback like the play/pause key.
		press(KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.ACTION_DOWN);
		assertTrue(svc.isPlaying());
		MediaButtonReceiver.receiveEvents=false;
		// With receiveEvents off, neither the hook nor NEXT has any effect: playback continues on
		// track 1.
		press(KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.ACTION_DOWN);
		press(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.ACTION_DOWN);
		assertTrue(svc.isPlaying());
		assertEquals(1, svc.getAid());
	}

	/** The system updates every widget of a provider at once; Robolectric's shadow lacks that form of updateAppWidget. */
	@Implements(AppWidgetManager.class)
	public static class ShadowProviderUpdates extends ShadowAppWidgetManager{
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views){
			// Looks up all widget ids of the provider and passes them to the array form, which the
			// shadow records.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	@Test
	@Config(shadows=ShadowProviderUpdates.class)
	public void widgetFollowsTheService() throws Exception{
		AppWidgetManager awm=AppWidgetManager.getInstance(app);
		int wid=shadowOf(awm).createWidget(PlayerWidget.class, R.layout.widget_player);
		// The same view w is read again after each update, so every state the app pushes to the
		// widget can be checked on it.
		View w=shadowOf(awm).getViewFor(wid);
		// Before any playback the widget shows its welcome view and hides the controls.
		assertEquals(View.VISIBLE, w.findViewById(R.id.w_player_welcome).getVisibility());
		assertEquals(View.GONE, w.findViewById(R.id.w_player_play_pause).getVisibility());
		ServiceController<AudioPlayerService> c=start(fileIntent(1, "Song"));
		assertEquals(View.GONE, w.findViewById(R.id.w_player_welcome).getVisibility());
		for(int id:new int[]{R.id.w_player_prev, R.id.w_player_play_pause, R.id.w_player_next})
			assertEquals(View.VISIBLE, w.findViewById(id).getVisibility());
		assertEquals("Artist", text(w, R.id.w_player_artist));
		assertEquals("Song", text(w, R.id.w_player_title));
		// its play/pause button asks the service to pause
		w.findViewById(R.id.w_player_play_pause).performClick();
		// The click only records a service intent; delivering it to the running controller makes
		// the service pause.
		c.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		assertFalse(c.get().isPlaying());
		assertEquals(R.drawable.ic_widget_play, icon(w, R.id.w_player_play_pause));
		// Destroying the service brings the widget back to its welcome view.
		c.destroy();
		assertEquals(View.VISIBLE, w.findViewById(R.id.w_player_welcome).getVisibility());
	}

	@Test
	public void nextPreviousAndEndOfList() throws Exception{
		// Position 2 is the last of the three tracks.
		ServiceController<AudioPlayerService> c=start(listIntent(2, track(1, "A"), track(2, "B"), track(3, "C")));
		AudioPlayerService svc=c.get();
		// the end of the last track goes on with the first
		shadowOf(player(svc)).invokeCompletionListener();
		playing(svc, 1);
		assertEquals(0, svc.getPlaylistPosition());
		// Previous from the first track wraps to the last, and next from the last wraps to the
		// first.
		c.withIntent(new Intent(app, AudioPlayerService.class).putExtra("action", AudioPlayerService.ACTION_PREV_TRACK)).startCommand(0, 2);
		playing(svc, 3);
		c.withIntent(new Intent(app, AudioPlayerService.class).putExtra("action", AudioPlayerService.ACTION_NEXT_TRACK)).startCommand(0, 3);
		playing(svc, 1);
		c.withIntent(new Intent(app, AudioPlayerService.class).putExtra("action", AudioPlayerService.ACTION_NEXT_TRACK)).startCommand(0, 4);
		playing(svc, 2);
		// a lone file has nowhere to go
		c.withIntent(fileIntent(9, "Solo")).startCommand(0, 5);
		playing(svc, 9);
		c.withIntent(new Intent(app, AudioPlayerService.class).putExtra("action", AudioPlayerService.ACTION_NEXT_TRACK)).startCommand(0, 6);
		c.withIntent(new Intent(app, AudioPlayerService.class).putExtra("action", AudioPlayerService.ACTION_PREV_TRACK)).startCommand(0, 7);
		assertEquals(9, svc.getAid());
		// a player error other than a first IO error is shown
		shadowOf(player(svc)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		assertEquals(app.getString(R.string.audio_play_error, "100,0"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void destroyReleasesPlayerTimerAndNotification() throws Exception{
		ServiceController<AudioPlayerService> c=start(fileIntent(1, "Song"));
		// The timer is checked only after the player screen is open, when the service has one to
		// release.
		Robolectric.buildActivity(AudioPlayerActivity.class, new Intent(app, AudioPlayerActivity.class).putExtra("file", track(1, "Song"))).setup();
		Timer timer=ReflectionHelpers.getField(c.get(), "timer");
		assertNotNull(timer);
		MediaPlayer mp=player(c.get());
		c.destroy();
		// END is the state a released MediaPlayer reaches.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
		// A canceled Timer refuses new tasks with IllegalStateException, which shows that destroy
		// canceled it.
		assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask(){public void run(){}}, 0));
		// Destroy also removes the playback notification.
		assertNull(shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(300));
	}
}
