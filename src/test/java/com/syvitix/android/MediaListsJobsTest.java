/*
 * Drives the audio list, its search and sliding player drawer, the player widget's entry point and
 * the video player opened from a news post, all under Robolectric, where every remote audio or
 * video request fails. setUp fills the static Connector fields that the screens read and gives
 * every media source a fixed duration, so the player service can prepare and report progress.
 * tearDown clears the static player-service and list-activity instances and resets uid, so no test
 * sees another's state. Tests block on AudioPlayerJobsTest.waitTicking with a condition before
 * checking results of background work, and reuse its helpers to build tracks and read views.
 */
package com.syvitix.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syvitix.android.ui.SlidingDrawer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;

/**
 * The music list and search, adding and deleting a track with the sliding player, and video.
 * NCApi answers audio.* and video.get with error 15; each screen shows its own handling of that.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaListsJobsTest {
	/**
	 * Set freshly in setUp for every test, and used to read strings, shadow started intents and
	 * build intents.
	 */
	Application app;

	@Before
	public void setUp(){
		app=RuntimeEnvironment.getApplication();
		Connector.appContext=app;
		Connector.res=app.getResources();
		Connector.displayDensity=1;
		// MediaInfo takes a duration of 185000 ms and a preparation delay of 0, so every track
		// prepares at once and the seek bar can move past 0.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(185000, 0));
	}

	@After
	public void tearDown(){
		// The list activity and player service keep static instances; left set, a later test would
		// talk to a finished activity or stopped service.
		AudioPlayerService.sharedInstance=null;
		AudioListActivity.lastInstance=AudioListActivity.fromTab=null;
		// With uid 0, no track built by the helpers counts as the user's own, which the add/delete
		// menu checks rely on.
		Connector.uid=0;
	}

	/** The widget's welcome view opens the list; the list and the search are asked for and fail, so the spinner stays. */
	@Test
	public void listFromWidgetAsksAndKeepsSpinner() throws Exception{
		AppWidgetManager awm=AppWidgetManager.getInstance(app);
		// The shadow manager creates a widget instance and inflates its layout into a real view,
		// so the welcome button can be clicked like on a home screen.
		View w=shadowOf(awm).getViewFor(shadowOf(awm).createWidget(PlayerWidget.class, R.layout.widget_player));
		w.findViewById(R.id.w_player_welcome).performClick();
		// The click only records an intent; building the activity from that intent checks that the
		// widget targets the list screen.
		AudioListActivity act=Robolectric.buildActivity(AudioListActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		assertEquals(app.getString(R.string.my_music), AudioPlayerJobsTest.text(act.getWindow().getDecorView(), R.id.title_text_view));
		((EditText)act.findViewById(R.id.search_edit)).setText("abc");
		// the search goes out 1.5 s after typing; its failure leaves the spinner and no results
		AudioPlayerJobsTest.waitTicking(() -> "abc".equals(ReflectionHelpers.getField(act, "lastSearchQuery")));
		// The pause and one extra waitTicking pass with an always-true condition let the failed
		// search reply be handled before the checks run.
		Thread.sleep(300);
		AudioPlayerJobsTest.waitTicking(() -> true);
		assertEquals(View.VISIBLE, act.findViewById(R.id.alist_progress).getVisibility());
		assertEquals(View.GONE, act.findViewById(R.id.alist_text).getVisibility());
		assertEquals(0, rows(act).getCount());
	}

	/**
	 * The search bar sits in the list as a header, so getAdapter returns a HeaderViewListAdapter;
	 * unwrapping it gives only track rows, where position 0 is the first track.
	 */
	static ListAdapter rows(AudioListActivity act){
		return ((HeaderViewListAdapter)act.getListView().getAdapter()).getWrappedAdapter();
	}

	@Test
	public void playerDrawerShowsTrackAndAddDeleteFail() throws Exception{
		// The service is started on a single file track with aid 7 and title "Song", which the
		// drawer should pick up.
		AudioPlayerService svc=AudioPlayerJobsTest.start(AudioPlayerJobsTest.fileIntent(7, "Song")).get();
		AudioListActivity act=Robolectric.buildActivity(AudioListActivity.class, new Intent(app, AudioListActivity.class).putExtra("inTab", false)).setup().get();
		// The drawer is a private field, so it is read by reflection.
		SlidingDrawer drawer=ReflectionHelpers.getField(act, "slidingPlayer");
		AudioPlayerView pv=(AudioPlayerView)drawer.getContent();
		// The drawer gains a parent and the title only after the service reports its track, so
		// both are awaited together.
		AudioPlayerJobsTest.waitTicking(() -> drawer.getParent()!=null && "Song".equals(AudioPlayerJobsTest.text(pv, R.id.aplayer_title)));
		assertEquals(View.VISIBLE, drawer.getVisibility());
		assertEquals("Artist", AudioPlayerJobsTest.text(pv, R.id.aplayer_artist));
		AudioPlayerJobsTest.waitTicking(() -> ((SeekBar)pv.findViewById(R.id.aplayer_progress)).getProgress()>0);
		// The track is playing once progress moves, so this click pauses it and the button falls
		// back to the play icon.
		pv.findViewById(R.id.aplayer_play).performClick();
		assertFalse(svc.isPlaying());
		assertEquals(R.drawable.ic_player_play, AudioPlayerJobsTest.icon(pv, R.id.aplayer_play));
		drawer.animateOpen();
		AudioPlayerJobsTest.waitTicking(() -> drawer.isOpened());
		// another owner's track: add only
		RoboMenu menu=new RoboMenu(act);
		// uid is still 0, so the track belongs to someone else: add is offered, delete is not.
		act.onCreateOptionsMenu(menu);
		assertTrue(act.onPrepareOptionsMenu(menu));
		assertTrue(menu.findItem(R.id.audio_add).isEnabled());
		assertFalse(menu.findItem(R.id.audio_delete).isEnabled());
		String err=app.getString(R.string.audio_add_error);
		// The menu route and the player's own add button both end in the same error toast, since
		// the add request fails.
		shadowOf(act).clickMenuItem(R.id.audio_add);
		AudioPlayerJobsTest.waitTicking(() -> err.equals(ShadowToast.getTextOfLatestToast()));
		// Clearing the last toast makes the next wait see only the toast from the button click.
		ShadowToast.reset();
		pv.addBtn.performClick();
		AudioPlayerJobsTest.waitTicking(() -> err.equals(ShadowToast.getTextOfLatestToast()));
		// own track: delete only; it fails and the track stays
		Connector.uid=5;
		act.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.audio_delete).isEnabled());
		assertFalse(menu.findItem(R.id.audio_add).isEnabled());
		ShadowToast.reset();
		shadowOf(act).clickMenuItem(R.id.audio_delete);
		AudioPlayerJobsTest.waitTicking(() -> err.equals(ShadowToast.getTextOfLatestToast()));
		// The failed delete leaves aid 7 current in the service and keeps the drawer shown.
		assertEquals(7, svc.getAid());
		assertEquals(View.VISIBLE, drawer.getVisibility());
	}

	@Test
	public void localFilterAndPlayFromIt() throws Exception{
		AudioListActivity act=Robolectric.buildActivity(AudioListActivity.class, new Intent(app, AudioListActivity.class).putExtra("inTab", false)).setup().get();
		// Filtering reads myAudios and writes its matches to audios, so the full list stays intact
		// while the field changes.
		act.myAudios=new AudioFile[]{AudioPlayerJobsTest.track(1, "Yellow Submarine"), new AudioFile(2, 5, "Yello", "Oh Yeah", 60, "u2"), AudioPlayerJobsTest.track(3, "Help")};
		EditText search=act.findViewById(R.id.search_edit);
		// Matching ignores case: "YELLO" keeps tracks 1 and 2, in their original order.
		search.setText("YELLO");
		assertEquals(2, act.audios.length);
		assertEquals(2, act.audios[1].aid);
		search.setText("help");
		assertEquals(1, act.audios.length);
		assertEquals(View.GONE, act.findViewById(R.id.alist_text).getVisibility());
		// the row's play button plays the filtered list from that row
		rows(act).getView(0, null, act.getListView()).findViewById(R.id.audio_item_playing).performClick();
		Intent in=shadowOf(app).getNextStartedService();
		assertEquals(AudioPlayerService.ACTION_NEW_PLAYLIST, in.getIntExtra("action", 0));
		assertEquals(1, in.getParcelableArrayExtra("list").length);
		// The position extra indexes into the sent list: one entry, position 0, aid 3.
		assertEquals(3, ((AudioFile)in.getParcelableArrayExtra("list")[in.getIntExtra("position", -1)]).aid);
		search.setText("");
		assertEquals(3, act.audios.length);
		search.setText("zzz");
		assertEquals(0, act.audios.length);
		// a remote search, then a cleared field: a track added later is listed with all the others
		search.setText("help");
		// Waiting on lastSearchQuery shows that typing also launched a remote search, and that
		// clearing the field launched one more.
		AudioPlayerJobsTest.waitTicking(() -> "help".equals(ReflectionHelpers.getField(act, "lastSearchQuery")));
		search.setText("");
		AudioPlayerJobsTest.waitTicking(() -> "".equals(ReflectionHelpers.getField(act, "lastSearchQuery")));
		act.addFromTop(AudioPlayerJobsTest.track(4, "Song"));
		// 3 loaded tracks plus the one added from the top give 4, so the cleared field shows the
		// full list, not the old search results.
		assertEquals(4, act.audios.length);
		// the search bar header row holds no track
		act.getListView().performItemClick(act.getListView().getAdapter().getView(0, null, act.getListView()), 0, 0);
		assertNull(shadowOf(app).getNextStartedService());
		// deleting a track this list lacks, or from an empty list, leaves it as it is
		act.delete(AudioPlayerJobsTest.track(9, "Other"));
		assertEquals(4, act.myAudios.length);
		act.myAudios=new AudioFile[0];
		act.delete(AudioPlayerJobsTest.track(9, "Other"));
		assertEquals(0, act.myAudios.length);
	}

	@Test
	public void videoFromPostAsksAndShowsError() throws Exception{
		Activity host=Robolectric.buildActivity(Activity.class).setup().get();
		// org.json accepts these unquoted keys and single quotes; the video is vid 17 of owner -5.
		NewsEntry e=new NewsEntry(new JSONObject("{id:1,from_id:5,date:1700000000,text:'',comments:{count:0},likes:{count:0},"
				+"attachment:{type:'video',video:{vid:17,owner_id:-5,title:'Clip',image:''}}}"), new HashMap<>(), new HashMap<>(), "from_id", "id");
		NewsItemView item=(NewsItemView)View.inflate(host, R.layout.news_item, null);
		item.setData(e);
		item.findViewById(R.id.video_att_view).performClick();
		Intent open=shadowOf(host).getNextStartedActivity();
		// The player receives owner and video id joined as "owner_vid", here "-5_17".
		assertEquals("-5_17", open.getStringExtra("vid"));
		ActivityController<VideoPlayerActivity> c=Robolectric.buildActivity(VideoPlayerActivity.class, open).setup();
		VideoPlayerActivity act=c.get();
		// The pause and one waitTicking pass let the failing video request return before the
		// screen is checked.
		Thread.sleep(500);
		AudioPlayerJobsTest.waitTicking(() -> true);
		assertEquals("Clip", ((TextView)act.findViewById(R.id.video_title)).getText().toString());
		assertEquals(View.VISIBLE, act.findViewById(R.id.video_progress).getVisibility());
		// video.get failed, so no player object is ever created; the progress view stays up behind
		// the error.
		assertNull(act.player);
		assertFalse(act.isFinishing());
		// A wake lock is held while the player screen is resumed.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// the screen stays on only while the player is in front
		c.pause();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		c.resume();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// the failed request shows an error; its button closes the player
		AudioPlayerJobsTest.waitTicking(() -> ShadowAlertDialog.getLatestAlertDialog()!=null);
		assertEquals(app.getString(R.string.error_video), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		AudioPlayerJobsTest.waitTicking(() -> act.isFinishing());
		// After the positive button finishes the activity, a full pause, stop and destroy must
		// leave the lock released.
		c.pause().stop().destroy();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		// a video view built in code opens the player too
		VideoAttachView v=new VideoAttachView(host);
		v.vid="5_3";
		v.performClick();
		assertEquals("5_3", shadowOf(host).getNextStartedActivity().getStringExtra("vid"));
	}
}
