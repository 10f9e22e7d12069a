/*
 * Drives the news screens end to end under Robolectric against a local test backend. It covers the
 * feed's paging, refresh and disk cache, the tabs, pull to refresh, the news widget, writing posts
 * and resending failed ones, and a wall photo upload. setUp clears the static state that
 * Connector, NewsfeedActivity, ImageCache and NewsWidget keep between tests, and it sends uncaught
 * exceptions into crash. tearDown stops the server and then asserts that crash is still null. Each
 * test starts a backend with data(n) and signs in where needed. It then builds MainActivity and
 * uses TestBackend.waitFor to wait for work finished on other threads before asserting.
 */
package com.syvitix.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.syvitix.backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.TimeZone;

/** The news feed, writing a post, a photo to the wall and the news widget. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewsFeedJobsTest {
	/**
	 * This is the backend of the running test, and tearDown stops it. A test that stops it early
	 * sets it to null, so it is not stopped twice.
	 */
	Backend server;
	/**
	 * The handler installed in setUp writes this field, so a crash on a background thread fails
	 * the test in tearDown instead of going unnoticed.
	 */
	Throwable crash;
	Application app=RuntimeEnvironment.getApplication();

	/** Ann (1, picture a.png) and her friend Bob (2); posts 1..n alternate Bob and Ann, n the newest, with a picture and two comments. */
	static String data(int n){
		// Post i belongs to user i%2+1, so odd posts are user 2's and even ones user 1's. Minutes
		// under 10 are zero-padded, so post 7 is dated 10:07. Only post n gets the picture p.png
		// and the two comments. Every caller passes n under 60, which keeps the minute valid.
		StringBuilder p=new StringBuilder();
		for(int i=1;i<=n;i++)
			p.append(i>1 ? "," : "").append("{\"id\":"+i+",\"user_id\":"+(i%2+1)+",\"text\":\"Post "+i+"\",\"date\":\"2024-03-01 10:"+(i<10 ? "0" : "")+i+":00\""
					+(i==n ? ",\"image\":\"p.png\",\"comments\":[{\"id\":1,\"user_id\":2,\"text\":\"a\",\"date\":\"2024-03-01 11:00:00\"},{\"id\":2,\"user_id\":1,\"text\":\"b\",\"date\":\"2024-03-01 11:01:00\"}]" : "")+"}");
		// When n is 0 the posts array is empty, and the empty-feed test relies on that. The single
		// friendship pair links users 1 and 2.
		return "{\"users\":[{\"id\":1,\"login\":\"ann\",\"password\":\"pw\",\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"avatar\":\"a.png\"},"
				+"{\"id\":2,\"login\":\"bob\",\"password\":\"pw\",\"first_name\":\"Bob\",\"last_name\":\"Key\",\"avatar\":\"\"}],\"friendships\":[[1,2]],\"posts\":["+p+"]}";
	}

	@Before
	public void setUp(){
		// This flag is cleared here and again before the second start in the refresh test, so
		// every MainActivity built afterwards starts uninitialized. The static views and entries
		// lists are emptied so that the counts waitFor polls for start from zero.
		Connector.inited=false;
		NewsfeedActivity.views.clear();
		NewsfeedActivity.entries.clear();
		// Statics outlive a test: pictures cached for another test's server (and its cache-size timer), and the widget's state.
		if(ImageCache.clearTimer!=null)
			ImageCache.clearTimer.cancel();
		// The cache directory and database are nulled together with the in-memory map, so nothing
		// cached for an earlier backend is served.
		ImageCache.cacheDir=null;
		ImageCache.cachedb=null;
		((HashMap<?, ?>)ReflectionHelpers.getStaticField(ImageCache.class, "cache")).clear();
		// The widget's views are dropped and its entries set to an empty array, the same state the
		// widget test sets to act like a fresh process.
		ReflectionHelpers.setStaticField(NewsWidget.class, "views", null);
		ReflectionHelpers.setStaticField(NewsWidget.class, "entries", new NewsEntry[0]);
		// With UTC as the default zone, the formatted times the asserts expect are the same on
		// every machine.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash=e);
		Connector.appContext=app;
		TestBackend.allowActivityGroups();
	}

	@After
	public void tearDown(){
		if(server!=null)
			server.stop();
		// The crash check comes after server.stop(), so the backend is stopped even when this
		// assert fails.
		assertNull(crash);
	}

	/** Starts the stand-in with the test's data and signs in as Ann, as the sign-in screen does. */
	void start(String json) throws Exception{
		server=TestBackend.start(json);
		// Both users in data have the password pw. The test user logs in as user 1 and expects
		// REAUTH_SUCCESS.
		assertEquals(NCAuth.REAUTH_SUCCESS, NCAuth.doAuth("ann", "pw", null));
	}

	static String text(View v, int id){
		return ((TextView)v.findViewById(id)).getText().toString();
	}

	static int bitmapWidth(View v){
		Object d=((ImageView)v).getDrawable();
		// A result of 0 means no bitmap is loaded yet, so a waitFor on the width keeps polling
		// until the image arrives.
		return d instanceof BitmapDrawable && ((BitmapDrawable)d).getBitmap()!=null ? ((BitmapDrawable)d).getBitmap().getWidth() : 0;
	}

	static void post(String text){
		Hashtable<String, String> a=new Hashtable<String, String>();
		a.put("method", "wall.post");
		a.put("message", text);
		// A result without a response key means the backend refused the post, so the test fails
		// right away.
		assertTrue(NCApi.call(a).has("response"));
	}

	@Test
	public void feedShowsPostsNewestFirstPagesAndRefreshes() throws Exception{
		// There are 22 posts. The first page shows 10 of them, and later scrolls bring in the
		// rest.
		start(data(22));
		// The two pictures are copied under the names data gives user 1's avatar and post 22's
		// image.
		Files.copy(new File("stubs/backend/files/avatars/anna.png").toPath(), new File(TestBackend.files, "avatars/a.png").toPath());
		Files.copy(new File("stubs/backend/files/uploads/sunset.png").toPath(), new File(TestBackend.files, "uploads/p.png").toPath());
		Robolectric.buildActivity(MainActivity.class).setup();
		NewsfeedActivity feed=Connector.newsfeedActivity;
		TestBackend.waitFor(() -> NewsfeedActivity.views.size()==10);
		NewsItemView top=NewsfeedActivity.views.get(0);
		assertEquals("Ann Lee", text(top, R.id.poster_name_view));
		assertEquals("Post 22", text(top, R.id.post_view));
		// This field shows the two comments that data attaches to post n.
		assertEquals("2", text(top, R.id.post_comments));
		// The server's Moscow time, shown in the device's zone (UTC here).
		assertEquals("1 мар 2024 в 7:22", text(top, R.id.post_info_view));
		assertEquals("Bob Key", text(NewsfeedActivity.views.get(1), R.id.poster_name_view));
		// The author's picture from /dashboard/avatars and the post's from /dashboard/uploads.
		TestBackend.waitFor(() -> bitmapWidth(top.findViewById(R.id.user_photo))==16 && bitmapWidth(top.findViewById(1))==64);

		// Pull to refresh loads the top again with a new post, and caches it for the next start and the widget.
		UpdatableScrollView sv=feed.findViewById(R.id.news_scrollview);
		// Posting through the API before the refresh makes the refreshed top differ from what was
		// loaded first.
		post("Fresh");
		// onRefresh is called directly on the listener instead of through a pull gesture; the pull
		// path has its own test.
		sv.listener.onRefresh();
		TestBackend.waitFor(() -> NewsfeedActivity.views.size()==10 && "Fresh".equals(text(NewsfeedActivity.views.get(0), R.id.post_view)));
		TestBackend.waitFor(() -> new String(Files.readAllBytes(new File(app.getCacheDir(), "news.json").toPath()), "UTF-8").contains("Fresh"));
		// The feed's news table holds exactly the ten rows of the refreshed first page.
		assertEquals(10, android.database.DatabaseUtils.queryNumEntries(feed.cachedb, "news"));

		// Scrolling to the end shows the queued half of the first page, then the next page. Each scroll waits
		// for the page fetched at the previous end, as a person would (the app loses it if scrolled to mid-answer).
		for(int n:new int[]{20, 23}){
			// 1<<20 pixels is past any content height, so each call scrolls to the end. The 23
			// posts are the 22 from data plus Fresh, so the second scroll adds only 3.
			sv.scrollTo(0, 1<<20);
			TestBackend.waitFor(() -> NewsfeedActivity.views.size()==n && !feed.preloading);
		}
		// Index 0 holds Fresh, and the posts then count down, so view i shows post 23-i. For
		// example, i=1 shows Post 22 and i=22 shows Post 1.
		for(int i=1;i<23;i++)
			assertEquals("Post "+(23-i), text(NewsfeedActivity.views.get(i), R.id.post_view));
		assertInStep();
		// The empty page after the last one takes the loading bar away.
		TestBackend.waitFor(() -> feed.loadMoreBar.getParent()==null);

		// The next start shows news.json as it is, not the server's newer post.
		post("Later");
		// Clearing inited lets a second MainActivity go through startup again, this time with
		// news.json already on disk.
		Connector.inited=false;
		Robolectric.buildActivity(MainActivity.class).setup();
		// Waiting for a different newsfeedActivity keeps the asserts from reading the old feed's
		// views.
		TestBackend.waitFor(() -> Connector.newsfeedActivity!=feed && NewsfeedActivity.views.size()==10);
		// Later was posted after news.json was written, so finding Fresh on top shows the feed
		// came from the file.
		assertEquals("Fresh", text(NewsfeedActivity.views.get(0), R.id.post_view));
	}

	/** The feed's entries describe its views, index by index. */
	static void assertInStep(){
		// The sizes are compared first, so the loop below cannot run past either list.
		assertEquals(NewsfeedActivity.views.size(), NewsfeedActivity.entries.size());
		for(int i=0;i<NewsfeedActivity.views.size();i++)
			assertSame(NewsfeedActivity.views.get(i).e, NewsfeedActivity.entries.get(i));
	}

	String str(int id){
		return app.getString(id);
	}

	@Test
	public void anUnreadableCachedFeedComesFromTheServerAndTheTabsSwitch() throws Exception{
		start(data(3));
		// This is a truncated JSON document: the cache file exists but cannot be parsed, so the
		// feed has to load from the server.
		Files.write(new File(app.getCacheDir(), "news.json").toPath(), "{\"response\":{\"items\":[".getBytes("UTF-8"));
		Robolectric.buildActivity(MainActivity.class).setup();
		NewsfeedActivity feed=Connector.newsfeedActivity;
		// Checking !feed.loading makes sure the load is over before the tabs are clicked.
		TestBackend.waitFor(() -> NewsfeedActivity.views.size()==3 && !feed.loading);
		// The title bar holds both tabs; the comments tab lists commented posts (none here) and the first one the news again.
		assertEquals(2, feed.titleButtons.getChildCount());
		ViewGroup box=feed.findViewById(R.id.news_container);
		// Child 1 of the title bar is the comments tab. With no commented posts, the container
		// ends up holding a single TextView.
		feed.titleButtons.getChildAt(1).performClick();
		TestBackend.waitFor(() -> box.getChildCount()==1 && box.getChildAt(0) instanceof TextView && !feed.loading);
		assertTrue(feed.tBtn2.isSelected());
		feed.titleButtons.getChildAt(0).performClick();
		// Going back to the news tab has to put the same view objects back in the container, which
		// the identity check against views.get(0) confirms.
		TestBackend.waitFor(() -> NewsfeedActivity.views.size()==3 && box.getChildAt(0)==NewsfeedActivity.views.get(0));
		assertEquals("Post 3", text(box.getChildAt(0), R.id.post_view));
	}

	/** Drags the list down at its top until the header is px high (it follows at half speed), and lets go. */
	static void pull(View sv, int px){
		// All the events share the down time t, and each event's time grows with its y.
		long t=SystemClock.uptimeMillis();
		sv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// The last move ends 2*px below y=50, and the header follows at half speed, so it ends px
		// high. For example, px=100 gives a final y of 250.
		for(int y:new int[]{30, 50, 50+2*px})
			sv.dispatchTouchEvent(MotionEvent.obtain(t, t+y, MotionEvent.ACTION_MOVE, 10, y, 0));
		// Posted main-thread work runs before the finger lifts, and again after, so the release is
		// handled before the caller checks the count.
		ShadowLooper.idleMainLooper();
		sv.dispatchTouchEvent(MotionEvent.obtain(t, t+100+2*px, MotionEvent.ACTION_UP, 10, 50+2*px, 0));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void pullingAgainWhileRefreshingStartsNoOtherRefresh() throws Exception{
		start(data(3));
		Robolectric.buildActivity(MainActivity.class).setup();
		NewsfeedActivity feed=Connector.newsfeedActivity;
		TestBackend.waitFor(() -> NewsfeedActivity.views.size()==3 && !feed.loading);
		UpdatableScrollView sv=feed.findViewById(R.id.news_scrollview);
		// The count is held in an array so the anonymous listener can change it.
		int[] refreshes={0};
		// Replacing the listener keeps the pull from starting a real network refresh; the calls
		// are only counted.
		sv.listener=new UpdatableScrollView.OnUpdateListener(){
			public void onUpdate(){}
			public void onRefresh(){ refreshes[0]++; }
		};
		pull(sv, 2*sv.refreshViewH);
		assertEquals(1, refreshes[0]);
		// Nothing here ends the first refresh, so the second pull arrives while it is still
		// running and the count must stay at 1.
		pull(sv, 2*sv.refreshViewH);
		assertEquals(1, refreshes[0]);
	}

	@Test
	public void emptyFeedSaysNoNewsAndAFailedLoadSaysError() throws Exception{
		// data(0) gives the backend an empty posts array.
		start(data(0));
		Robolectric.buildActivity(MainActivity.class).setup();
		NewsfeedActivity feed=Connector.newsfeedActivity;
		ViewGroup box=feed.findViewById(R.id.news_container);
		TestBackend.waitFor(() -> box.getChildCount()==1 && box.getChildAt(0) instanceof TextView);
		assertEquals(str(R.string.no_news), ((TextView)box.getChildAt(0)).getText().toString());
		assertEquals(View.GONE, feed.findViewById(R.id.news_progress).getVisibility());
		// Nulling server keeps tearDown from stopping it a second time.
		server.stop();
		server=null;
		((UpdatableScrollView)feed.findViewById(R.id.news_scrollview)).listener.onRefresh();
		TestBackend.waitFor(() -> str(R.string.err_text).equals(ShadowToast.getTextOfLatestToast()));
		// After the failure refreshingByPull is false, so the pull state has ended and a later
		// pull can refresh again.
		assertFalse(feed.refreshingByPull);
	}

	/** The widget as the launcher shows it: the provider's views applied to the widget's own view. */
	View widget(int id){
		// getViewFor returns the widget's own view, and reapplying the provider's current
		// RemoteViews brings it up to the latest update.
		View v=shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
		((RemoteViews)ReflectionHelpers.getStaticField(NewsWidget.class, "views")).reapply(app, v);
		return v;
	}

	boolean widgetShows(int id, String text){
		try{
			// A ConcurrentModificationException while reapplying counts as not showing yet, so
			// waitFor simply tries again.
			return text.equals(text(widget(id), R.id.w_news_text));
		}catch(ConcurrentModificationException x){
			return false;
		}
	}

	@Test
	public void widgetShowsCachedPostsStepsOpensAndRefreshes() throws Exception{
		// No one is signed in yet, so the widget first reports that it is not logged in.
		server=TestBackend.start(data(3));
		int id=shadowOf(AppWidgetManager.getInstance(app)).createWidget(NewsWidget.class, R.layout.widget_news);
		View w=widget(id);
		assertEquals(str(R.string.widget_not_logged_in), text(w, R.id.w_news_info_text));
		// The new-post button stays invisible until someone signs in.
		assertEquals(View.INVISIBLE, w.findViewById(R.id.w_news_btn_newpost).getVisibility());

		// Signed in, the news tab fills the cache and tells the widget.
		assertEquals(NCAuth.REAUTH_SUCCESS, NCAuth.doAuth("ann", "pw", null));
		Robolectric.buildActivity(MainActivity.class).setup();
		TestBackend.waitFor(() -> widgetShows(id, "Post 3"));
		assertEquals("Bob Key", text(widget(id), R.id.w_news_username));
		// The picture attachment comes back from the table's blob.
		assertEquals(str(R.string.attach_photo), text(widget(id), R.id.w_news_attach_title));
		// Next steps to older posts and Prev to newer ones, and both wrap around. Next from 3
		// gives 2 and Prev goes back to 3. Prev from 3 wraps to 1, and Next from 1 wraps to 3.
		for(String[] step:new String[][]{{"NextPost", "Post 2"}, {"PrevPost", "Post 3"}, {"PrevPost", "Post 1"}, {"NextPost", "Post 3"}}){
			widget(id).findViewById(step[0].equals("NextPost") ? R.id.w_news_btn_next : R.id.w_news_btn_prev).performClick();
			TestBackend.waitFor(() -> widgetShows(id, step[1]));
		}
		// Each step fills new views: what goes to the widget does not grow.
		int size=parcelSize();
		for(String step:new String[]{"NextPost", "PrevPost"})
			widget(id).findViewById(step.equals("NextPost") ? R.id.w_news_btn_next : R.id.w_news_btn_prev).performClick();
		TestBackend.waitFor(() -> widgetShows(id, "Post 3"));
		assertEquals(size, parcelSize());
		widget(id).findViewById(R.id.w_news_post).performClick();
		TestBackend.waitFor(() -> true);
		Intent open=shadowOf(app).getNextStartedActivity();
		assertEquals(WallViewActivity.class.getName(), open.getComponent().getClassName());
		// The open intent carries the entry the widget was showing, post 3.
		assertEquals(3, ((NewsEntry)open.getParcelableExtra("entry")).postID);
		WallViewActivity post=Robolectric.buildActivity(WallViewActivity.class, open).setup().get();
		// The wall view opened from the widget loads post 3's two comments from the backend.
		TestBackend.waitFor(() -> post.commentViews.size()==2);

		// As after a restart of the app's process, with no post read yet: opening opens nothing, a step back shows the last cached post.
		ReflectionHelpers.setStaticField(NewsWidget.class, "entries", new NewsEntry[0]);
		widget(id).findViewById(R.id.w_news_post).performClick();
		TestBackend.waitFor(() -> true);
		// Every started activity is drained and checked, because a wall view could have been
		// queued behind some other activity.
		for(Intent i;(i=shadowOf(app).getNextStartedActivity())!=null;)
			assertNotEquals(WallViewActivity.class.getName(), i.getComponent().getClassName());
		widget(id).findViewById(R.id.w_news_btn_prev).performClick();
		TestBackend.waitFor(() -> widgetShows(id, "Post 1"));

		post("Fresh");
		// Refresh fetches the feed again, so the post written just before appears.
		widget(id).findViewById(R.id.w_news_btn_refresh).performClick();
		TestBackend.waitFor(() -> widgetShows(id, "Fresh"));
	}

	static int parcelSize(){
		// dataSize is read before recycle hands the parcel back.
		Parcel p=Parcel.obtain();
		((RemoteViews)ReflectionHelpers.getStaticField(NewsWidget.class, "views")).writeToParcel(p, 0);
		int n=p.dataSize();
		p.recycle();
		return n;
	}

	/**
	 * Activities of other classes are skipped. If the queue runs out, i is null and the assert
	 * fails, naming the missing class.
	 */
	Intent started(Class<?> cls){
		Intent i;
		while((i=shadowOf(app).getNextStartedActivity())!=null && !i.getComponent().getClassName().equals(cls.getName()));
		assertNotNull(cls.getSimpleName(), i);
		return i;
	}

	NewPostActivity newPost(NewsfeedActivity feed){
		// Clicking the status box starts NewPostActivity; its intent is found in the queue and
		// then built and set up.
		feed.findViewById(R.id.new_status_edit).performClick();
		return Robolectric.buildActivity(NewPostActivity.class, started(NewPostActivity.class)).setup().get();
	}

	static void send(NewPostActivity np, String text){
		((EditText)np.findViewById(R.id.status_text_edit)).setText(text);
		ViewGroup right=np.findViewById(R.id.title_buttons_container_right);
		// The send button is taken to be the last child of the right title-button container.
		right.getChildAt(right.getChildCount()-1).performClick();
	}

	Notification notification(int id){
		return shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	@Test
	public void writtenPostShowsInFeedAndOnWallAndAFailedOneIsResent() throws Exception{
		start(data(2));
		MainActivity main=Robolectric.buildActivity(MainActivity.class).setup().get();
		NewsfeedActivity feed=Connector.newsfeedActivity;
		TestBackend.waitFor(() -> NewsfeedActivity.views.size()==2);
		// Tab 1 holds the wall.
		main.tabbar.setCurrentTab(1, false);
		WallActivity wall=Connector.wallActivity;
		// Of data(2)'s posts, only post 2 belongs to the signed-in user 1, so the wall shows one
		// post.
		TestBackend.waitFor(() -> wall.views.size()==1);
		wall.findViewById(R.id.wall_add_post).performClick();
		// The wall's add button also starts NewPostActivity. Its intent is only taken out of the
		// queue here, and the posts below are written from the feed's box.
		started(NewPostActivity.class);

		send(newPost(feed), "Hello");
		TestBackend.waitFor(() -> str(R.string.update_ok).equals(ShadowToast.getTextOfLatestToast()));
		// The new post has to reach the top of both the feed and the wall.
		TestBackend.waitFor(() -> "Hello".equals(text(NewsfeedActivity.views.get(0), R.id.post_view)) && "Hello".equals(text(wall.views.get(0), R.id.post_view)));
		assertEquals("Ann Lee", text(NewsfeedActivity.views.get(0), R.id.poster_name_view));
		assertInStep();

		// An empty text: wall.post answers error 100, and the app offers the post again from notification 200.
		int idx=Connector.maxErrIdx;
		send(newPost(feed), "");
		TestBackend.waitFor(() -> Connector.errPosts.containsKey(idx+1));
		assertEquals(str(R.string.uploading_photo_err), notification(200).tickerText.toString());

		// A post lost on the way is sent again from that notification once the server answers.
		server.stop();
		// With the server stopped the post cannot be delivered, so it is kept under the next error
		// index.
		send(newPost(feed), "Again");
		TestBackend.waitFor(() -> Connector.errPosts.containsKey(idx+2));
		// A fresh backend with the same data answers again. The notification's saved intent
		// carries the index of the failed post.
		server=TestBackend.start(data(2));
		Intent err=shadowOf(notification(200).contentIntent).getSavedIntent();
		assertEquals(idx+2, err.getIntExtra("idx", 0));
		Robolectric.buildActivity(UploadErrorActivity.class, err).setup();
		// Confirming the dialog sends the stored post again.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestBackend.waitFor(() -> "Again".equals(text(NewsfeedActivity.views.get(0), R.id.post_view)));
		// Once it has been resent, the post is removed from errPosts.
		assertFalse(Connector.errPosts.containsKey(idx+2));
	}

	@Test
	public void photoToTheWallFailsOnItsUploadServer() throws Exception{
		start(data(1));
		Robolectric.buildActivity(MainActivity.class).setup();
		Connector.newsfeedActivity.findViewById(R.id.news_add_photo).performClick();
		Intent in=started(NewPostActivity.class);
		// Without a camera the gallery opens at once.
		assertEquals(2, in.getIntExtra("qp", 0));
		NewPostActivity np=Robolectric.buildActivity(NewPostActivity.class, in).setup().get();
		ShadowActivity.IntentForResult pick=shadowOf(np).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		File png=new File(app.getCacheDir(), "p.png");
		Files.copy(new File("stubs/backend/files/uploads/sunset.png").toPath(), png.toPath());
		// The gallery's answer is a file URI pointing to a copy of the picture in the cache
		// directory.
		shadowOf(np).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		assertEquals(View.VISIBLE, np.findViewById(R.id.update_attach_container).getVisibility());
		send(np, "Look");
		Intent up;
		while(!(up=shadowOf(app).getNextStartedService()).getComponent().getClassName().equals(UploaderService.class.getName()));
		assertEquals(UploaderService.TYPE_WALL_PHOTO, up.getIntExtra("type", -1));
		// owner_id is the signed-in user, so the photo goes to that user's own wall.
		assertEquals("1", ((HashMap<?, ?>)up.getSerializableExtra("req_params")).get("owner_id"));
		// photos.getWallUploadServer is answered with error 15: the upload ends in the failure notification.
		ServiceController<UploaderService> sc=Robolectric.buildService(UploaderService.class, up).create().startCommand(0, 1);
		// The test waits until the service stops itself, which happens only after the failed
		// upload has been handled.
		TestBackend.waitFor(() -> shadowOf(sc.get()).isStoppedBySelf());
		assertEquals(str(R.string.uploading_photo_err), notification(325).tickerText.toString());
	}
}
