/*
 * Robolectric tests for walls and profiles, signed in as demo against the data that data() builds.
 * signIn rebuilds the app's static Connector state and waits until MainActivity has loaded the
 * friend list. next() turns the latest start request into a running activity of the expected
 * class. layout() gives the views a 480×800 size so that scrolling and pull-down have real
 * geometry. Each test gets a fresh server with the shipped default avatar copied in, so pictures
 * can load.
 */
package com.syvitix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvitix.backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

/** Profile tab and other users' walls, the full profile, add friend and the status screen. */
@RunWith(RobolectricTestRunner.class)
public class WallProfileJobsTest {
	Backend server;

	/** demo (1) has 12 wall posts; Anna (2) is a friend, online, with two posts; Boris (3) has no posts and no status; Vera (4) asked demo for friendship and has 200 posts, V1 to V200. */
	static String data(){
		StringBuilder posts=new StringBuilder();
		for(int i=1;i<=12;i++)
			posts.append("{\"id\":"+i+",\"user_id\":1,\"text\":\"Post "+i+"\",\"date\":\"2024-03-"+(10+i)+" 10:00:00\"},");
		for(int i=1;i<=200;i++)
			posts.append("{\"id\":"+(100+i)+",\"user_id\":4,\"text\":\"V"+i+"\",\"date\":\"2024-01-"+String.format("%02d %02d", 1+i/24, i%24)+":00:00\"},");
		return "{\"users\":[{\"id\":1,\"login\":\"demo\",\"password\":\"pw\",\"first_name\":\"Demo\",\"last_name\":\"User\",\"avatar\":\"demo.png\",\"status\":\"Busy\"},"
			+"{\"id\":2,\"login\":\"anna\",\"password\":\"pw\",\"first_name\":\"Anna\",\"last_name\":\"Petrova\",\"status\":\"At sea\",\"online\":true},"
			+"{\"id\":3,\"login\":\"boris\",\"password\":\"pw\",\"first_name\":\"Boris\",\"last_name\":\"Ivanov\"},"
			+"{\"id\":4,\"login\":\"vera\",\"password\":\"pw\",\"first_name\":\"Vera\",\"last_name\":\"Smirnova\"}],"
			+"\"friendships\":[[1,2],[1,3],[2,3]],\"requests\":[{\"from\":4,\"to\":1}],\"posts\":["+posts
			+"{\"id\":20,\"user_id\":2,\"text\":\"Sea view\",\"date\":\"2024-04-01 10:00:00\"},{\"id\":21,\"user_id\":3,\"owner_id\":2,\"text\":\"Nice!\",\"date\":\"2024-04-02 10:00:00\"}]}";
	}

	/** Signs in the way a returning user's start does: stored session, then MainActivity loads the user's info and friends. */
	static MainActivity signIn(String login) throws Exception{
		// These statics survive between tests, so each sign-in clears what an earlier one left
		// behind.
		Connector.inited=false;
		Connector.friends.clear();
		// friendHints is cleared so the wait below only passes once this sign-in has loaded the
		// friend list again.
		Connector.friendHints=null;
		Connector.myStatus=null;
		Connector.longPoll=new LongPollService();
		Connector.appContext=RuntimeEnvironment.getApplication();
		assertEquals(NCAuth.REAUTH_SUCCESS, NCAuth.doAuth(login, "pw", null));
		TestBackend.allowActivityGroups();
		MainActivity main=Robolectric.buildActivity(MainActivity.class).setup().get();
		TestBackend.waitFor(() -> Connector.friendHints!=null);
		return main;
	}

	/** The activity that the app asked the system to start, created from that intent. */
	static <T extends Activity> T next(Class<T> cls) throws Exception{
		Intent i=shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	static String text(Activity a, int id){
		return ((TextView)a.findViewById(id)).getText().toString();
	}

	static void layout(Activity a){
		View root=a.getWindow().getDecorView().getRootView();
		// EXACTLY specs force the size whatever the content asks for, so a scroll position far
		// down has rows to reach.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
	}

	@Before
	public void setUp() throws Exception{
		server=TestBackend.start(data());
		// Backend.file answers any missing avatar with default.png from the files folder, so each
		// new folder needs that file. The source path is relative to the working directory.
		Files.copy(Paths.get("stubs/backend/files/avatars/default.png"), new File(TestBackend.files, "avatars/default.png").toPath());
	}

	/** Waits, letting the app's timers run, until the picture is a loaded bitmap. */
	static void waitForPhoto(Activity a, int id) throws Exception{
		ImageView v=a.findViewById(id);
		TestBackend.waitFor(() -> {
			// Advancing the main looper's clock by 100 ms lets delayed tasks, such as the app's
			// timers, run.
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			// A BitmapDrawable made from photo_loading is still the placeholder, so the resource
			// check tells the real picture apart.
			return v.getDrawable() instanceof BitmapDrawable && shadowOf(v.getDrawable()).getCreatedFromResId()!=R.drawable.photo_loading;
		});
	}

	@After
	public void tearDown(){
		server.stop();
	}

	@Test
	public void profileTabShowsOwnWallPagesAndRefreshes() throws Exception{
		MainActivity main=signIn("demo");
		// Tab 1 is the profile tab, and "a1" is the id that the LocalActivityManager gave its
		// activity.
		main.tabbar.setCurrentTab(1, false);
		WallActivity w=(WallActivity)main.getLocalActivityManager().getActivity("a1");
		// The first page holds 10 of demo's 12 posts.
		TestBackend.waitFor(() -> w.entries.size()==10);
		assertEquals("Demo User", text(w, R.id.wall_user_name));
		assertEquals("Busy", text(w, R.id.wall_user_status));
		waitForPhoto(w, R.id.wall_user_photo);
		assertEquals("Post 12", w.entries.get(0).text);
		// the wall shows a post at the time its text date gives, as the feed does
		assertEquals(Connector.formatDate(Connector.res, NCNet.unix("2024-03-22 10:00:00")), w.entries.get(0).time);
		assertEquals("Post 3", w.entries.get(9).text);
		// scrolling to the end loads the rest
		UpdatableScrollView sv=w.findViewById(R.id.wall_scrollview);
		layout(main);
		// ScrollView clamps the position, so a huge value reaches the bottom and starts the next
		// page.
		sv.scrollTo(0, 100000);
		TestBackend.waitFor(() -> w.entries.size()==12);
		assertEquals("Post 1", w.entries.get(11).text);
		// the spinner at the end goes once an empty page comes
		ViewGroup list=w.findViewById(R.id.wall_scroll);
		layout(main);
		sv.scrollTo(0, 100000);
		// A second bottom scroll gets an empty page; 12 children means the spinner row is gone and
		// only posts remain.
		TestBackend.waitFor(() -> list.getChildCount()==12);
		// a post written here goes on top, and a post deleted in its own view takes its own row
		w.findViewById(R.id.wall_add_post).performClick();
		NewsFeedJobsTest.send(next(NewPostActivity.class), "Hello");
		TestBackend.waitFor(() -> list.getChildCount()==13);
		View row=w.views.get(3);
		row.performClick();
		Intent post=shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Plays the deleted post's activity returning RESULT_POST_DELETED with the post id; the
		// wall must drop that row without reloading.
		shadowOf(w).receiveResult(post, WallViewActivity.RESULT_POST_DELETED, new Intent().putExtra("postID", ((NewsEntry)row.getTag()).postID));
		assertEquals(-1, list.indexOfChild(row));
		assertEquals("Hello", w.entries.get(0).text);
		// pulling down replaces the list with the newest page
		assertTrue(new APIRequest("wall.post").param("message", "Fresh").execSync());
		sv.scrollTo(0, 0);
		layout(main);
		sv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// The drag moves in 20 px steps down to y=400, with a layout after each move so the view
		// tracks the pull.
		for(int y=20;y<=400;y+=20){
			sv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, y, 0));
			layout(main);
		}
		sv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 400, 0));
		// A refresh gives back one page of 10 with the new post first.
		TestBackend.waitFor(() -> w.entries.size()==10 && w.entries.get(0).text.equals("Fresh"));
		// the info panel opens the own profile
		w.findViewById(R.id.wall_info_panel).performClick();
		ProfileActivity p=next(ProfileActivity.class);
		TestBackend.waitFor(() -> text(p, R.id.profile_name).equals("Demo User"));
		// One's own profile has no write-message button.
		assertEquals(View.GONE, p.findViewById(R.id.profile_wmsg).getVisibility());
	}

	/**
	 * Far down a long wall the oldest post views are let go. A post written meanwhile joins them; back at the top they
	 * come back in order and open, and the posts dropped from the end then load again.
	 */
	@Test
	public void longWallLetsGoOfOldViewsAndBringsThemBack() throws Exception{
		signIn("demo");
		// Wall 4 is Vera's, with 200 posts.
		ActivityController<WallActivity> c=Robolectric.buildActivity(WallActivity.class, new Intent(RuntimeEnvironment.getApplication(), WallActivity.class).putExtra("wall_id", 4)).setup();
		WallActivity w=c.get();
		UpdatableScrollView sv=w.findViewById(R.id.wall_scrollview);
		ViewGroup list=w.findViewById(R.id.wall_scroll);
		TestBackend.waitFor(() -> w.entries.size()==10);
		// Each bottom scroll must load more than the size m it started from; the loop ends once
		// all 200 are in.
		while(w.entries.size()<200){
			int m=w.entries.size();
			layout(w);
			sv.scrollTo(0, 100000);
			TestBackend.waitFor(() -> w.entries.size()>m);
		}
		layout(w);
		sv.scrollTo(0, 100000);
		TestBackend.waitFor(() -> list.indexOfChild(w.loadMoreBar)==-1);
		// Far down, only 150 of the 200 post views stay in the list.
		assertEquals(150, list.getChildCount());
		// a post written while a track plays; the wall comes back to the front before it is sent
		Robolectric.buildService(AudioPlayerService.class).create();
		try{
			w.findViewById(R.id.wall_add_post).performClick();
			NewPostActivity np=next(NewPostActivity.class);
			// The wall is paused and resumed while the editor is open, before the post is sent.
			c.pause().resume();
			NewsFeedJobsTest.send(np, "Hi");
			TestBackend.waitFor(() -> w.entries.size()==201);
		}finally{
			AudioPlayerService.sharedInstance=null;
		}
		assertEquals("Hi", w.entries.get(0).text);
		assertEquals(201, w.views.size());
		// at the top, twice: the views come back, the newest first, and 50 posts go from the end each time
		sv.scrollTo(0, 0);
		// Each return to the top drops 50 posts from the end: 201 becomes 151, and a second time
		// 101.
		assertEquals(151, w.entries.size());
		layout(w);
		sv.scrollTo(0, 1000);
		sv.scrollTo(0, 0);
		assertEquals(101, w.entries.size());
		assertEquals(101, w.views.size());
		assertEquals(101, list.getChildCount());
		// Each child must be the matching view and be tagged with the matching entry, so the three
		// lists line up.
		for(int i=0;i<101;i++)
			assertTrue(list.getChildAt(i)==w.views.get(i) && w.views.get(i).getTag()==w.entries.get(i));
		// Index 0 is "Hi" and indexes 1 to 100 hold V200 down to V101.
		assertEquals("V101", w.entries.get(100).text);
		w.views.get(1).performClick();
		NewsEntry e=next(WallViewActivity.class).entry;
		assertEquals("V200", e.text);
		// the end loads on from the first post dropped
		layout(w);
		sv.scrollTo(0, 100000);
		TestBackend.waitFor(() -> w.entries.size()>101);
		// The next page starts at V100, the newest of the posts that were dropped.
		assertEquals("V100", w.entries.get(101).text);
	}

	@Test
	public void linkOpensAnotherUsersWallAndFullProfile() throws Exception{
		signIn("demo");
		Intent link=new Intent(Intent.ACTION_VIEW, Uri.parse("vkprofile://view/?id=2"));
		// The vkprofile link must resolve through the manifest to WallActivity.
		assertEquals(WallActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
		WallActivity w=Robolectric.buildActivity(WallActivity.class, link).setup().get();
		TestBackend.waitFor(() -> w.entries.size()==2);
		assertEquals("Anna Petrova", text(w, R.id.wall_user_name));
		assertEquals("At sea", text(w, R.id.wall_user_status));
		assertEquals(View.VISIBLE, w.findViewById(R.id.wall_online).getVisibility());
		waitForPhoto(w, R.id.wall_user_photo);
		assertEquals("Nice!", w.entries.get(0).text);
		assertEquals("Boris Ivanov", w.entries.get(0).userName);
		// the info panel opens her profile, and "write message" her chat
		w.findViewById(R.id.wall_info_panel).performClick();
		ProfileActivity p=next(ProfileActivity.class);
		TestBackend.waitFor(() -> text(p, R.id.profile_name).equals("Anna Petrova"));
		assertEquals("At sea", text(p, R.id.profile_status));
		assertEquals(View.VISIBLE, p.findViewById(R.id.profile_online).getVisibility());
		// Anna has two friends in the data, demo and Boris.
		assertTrue(text(p, R.id.profile_friends_text).startsWith("2 "));
		p.findViewById(R.id.profile_wmsg).performClick();
		Intent chat=shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		UserProfile u=chat.getParcelableExtra("profile");
		assertEquals(2, u.uid);
		assertEquals("Anna Petrova", u.fullName);
		// a wall without posts or status
		WallActivity empty=Robolectric.buildActivity(WallActivity.class, new Intent(RuntimeEnvironment.getApplication(), WallActivity.class).putExtra("wall_id", 3)).setup().get();
		TestBackend.waitFor(() -> empty.findViewById(R.id.wall_empty_label).getVisibility()==View.VISIBLE);
		assertEquals("Boris Ivanov", text(empty, R.id.wall_user_name));
		// Boris has an empty status, so its line is hidden, not shown blank.
		assertEquals(View.GONE, empty.findViewById(R.id.wall_user_status).getVisibility());
	}

	@Test
	public void addFriendAcceptsTheRequestThenIsRefused() throws Exception{
		signIn("demo");
		// Vera (4) has a pending request to demo. The first tap accepts it; once they are friends,
		// the server answers the second tap with "already friends" and the app shows
		// add_friend_disallowed.
		ProfileActivity p=Robolectric.buildActivity(ProfileActivity.class, new Intent().putExtra("uid", 4)).setup().get();
		TestBackend.waitFor(() -> text(p, R.id.profile_name).equals("Vera Smirnova"));
		for(int s : new int[]{R.string.add_friend_accepted, R.string.add_friend_disallowed}){
			// Cleared so that the wait sees this round's toast, not the previous one.
			ShadowToast.reset();
			p.findViewById(R.id.profile_add_friend).performClick();
			((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			TestBackend.waitFor(() -> ShadowToast.getLatestToast()!=null);
			assertEquals(p.getString(s), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void statusScreenKeepsTheTextWhenTheServerRefuses() throws Exception{
		signIn("demo");
		StatusActivity s=Robolectric.buildActivity(StatusActivity.class, new Intent().putExtra("status", "Busy").putExtra("can_edit", true)).setup().get();
		s.edit.setText("Out");
		s.sendBtn.performClick();
		// The progress dialog shows as soon as the text is sent.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		TestBackend.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(s.isFinishing());
		assertEquals("Out", s.edit.getText().toString());
		assertTrue(s.edit.isEnabled());
	}

	@Test
	public void profilePhotosOpenTheReadableOnes() throws Exception{
		ProfileActivity p=Robolectric.buildActivity(ProfileActivity.class, new Intent().putExtra("uid", 2)).setup().get();
		android.app.ProgressDialog dlg=new android.app.ProgressDialog(p);
		dlg.show();
		// The first photo lacks its id and the last has one that is no number.
		String good="{\"pid\":7,\"aid\":1,\"owner_id\":2,\"src\":\"http://api.example:8080/s.png\",\"src_big\":\"http://api.example:8080/b.png\",\"created\":1}";
		// Of the three photos, only the middle one can be read: the first has no pid, and the
		// replace turns the third's pid 7 into "x".
		new ProfilePhotosHandler(p, dlg).success(new org.json.JSONObject("{\"response\":[{\"aid\":1},"+good+","+good.replace("7", "\"x\"")+"]}"));
		Intent viewer=PhotoJobsTest.started(PhotoViewerActivity.class);
		assertEquals("http://api.example:8080/b.png", viewer.getStringExtra("photo"));
		android.os.Parcelable[] list=viewer.getParcelableArrayExtra("photo_list");
		// Only the readable photo reaches the viewer, with id 7.
		assertEquals(1, list.length);
		assertEquals(7, ((Photo)list[0]).id);
	}
}
