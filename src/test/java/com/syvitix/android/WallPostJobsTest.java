/*
 * Robolectric tests that sign Ann in against the test server and open a post's WallViewActivity.
 * The activity is reached either by tapping the news feed or by building it straight from an
 * intent. They check comment paging, deleting, replying, attachment views and the answers to
 * failed requests. setUp resets shared static state and starts a fresh server for each test;
 * tearDown stops it and fails the test if any thread died with an uncaught exception. tapPost and
 * open return only once the comments have loaded.
 */
package com.syvitix.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.TimeZone;

/** A post and its comments, commenting, and what NCApi answers with error 15. */
@RunWith(RobolectricTestRunner.class)
public class WallPostJobsTest {
	Backend server;
	/**
	 * Holds the last uncaught exception from any thread, recorded by the handler that setUp
	 * installs and checked in tearDown.
	 */
	Throwable crash;
	Application app=RuntimeEnvironment.getApplication();

	/** Ann's own post 2 with Bob's comment 13, and Bob's post 1 with his comments 1..12 (the first mentions Ann). */
	static String data(){
		StringBuilder c=new StringBuilder();
		for(int i=1;i<=12;i++)
			c.append(i>1 ? "," : "").append("{\"id\":"+i+",\"user_id\":2,\"text\":\""+(i==1 ? "[id1|Ann] hi" : "c"+i)+"\",\"date\":\"2024-03-01 12:"+(i<10 ? "0" : "")+i+":00\"}");
		return "{\"users\":[{\"id\":1,\"login\":\"ann\",\"password\":\"pw\",\"first_name\":\"Ann\",\"last_name\":\"Lee\"},"
				+"{\"id\":2,\"login\":\"bob\",\"password\":\"pw\",\"first_name\":\"Bob\",\"last_name\":\"Key\"}],\"friendships\":[[1,2]],\"posts\":["
				+"{\"id\":1,\"user_id\":2,\"text\":\"Bob's post\",\"date\":\"2024-03-01 10:00:00\",\"comments\":["+c+"]},"
				+"{\"id\":2,\"user_id\":1,\"text\":\"Ann's post\",\"date\":\"2024-03-02 10:00:00\",\"comments\":[{\"id\":13,\"user_id\":2,\"text\":\"Bob here\",\"date\":\"2024-03-02 11:00:00\"}]}]}";
	}

	@Before
	public void setUp() throws Exception{
		// The app's date texts depend on the default zone; UTC makes them the same on every
		// machine.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash=e);
		Connector.appContext=app;
		Connector.res=app.getResources();
		// views is static and outlives a test; clearing it lets the wait for two views in tapPost
		// count only this test's feed.
		NewsfeedActivity.views.clear();
		server=TestBackend.start(data());
		assertEquals(NCAuth.REAUTH_SUCCESS, NCAuth.doAuth("ann", "pw", null));
	}

	@After
	public void tearDown(){
		server.stop();
		assertNull(crash);
	}

	/** Opens the news tab as the app does after sign-in and taps the post at index i. */
	WallViewActivity tapPost(int i) throws Exception{
		Connector.inited=false;
		TestBackend.allowActivityGroups();
		Robolectric.buildActivity(MainActivity.class).setup();
		// The feed has two posts, newest first: index 0 is Ann's post 2 (March 2) and index 1 is
		// Bob's post 1 (March 1).
		TestBackend.waitFor(() -> NewsfeedActivity.views.size()==2);
		NewsfeedActivity.views.get(i).performClick();
		Intent in;
		while(!(in=shadowOf(app).getNextStartedActivity()).getComponent().getClassName().equals(WallViewActivity.class.getName()));
		return open(in);
	}

	WallViewActivity open(Intent in) throws Exception{
		WallViewActivity w=Robolectric.buildActivity(WallViewActivity.class, in).setup().get();
		// The spinner is taken out of the view tree once the comments are shown, so a null
		// grandparent means loading has ended.
		TestBackend.waitFor(() -> w.commentsProgress.getParent().getParent()==null);
		return w;
	}

	static String text(View v, int id){
		return ((TextView)v.findViewById(id)).getText().toString();
	}

	static String text(WallViewActivity w, int id){
		return text(w.getWindow().getDecorView(), id);
	}

	/** The rows' texts, oldest first. */
	static String comments(WallViewActivity w){
		StringBuilder b=new StringBuilder();
		for(View v:w.commentViews)
			b.append(text(v, R.id.post_view)).append(';');
		return b.toString();
	}

	@Test
	public void tappedPostOpensWithItsLastCommentsAndTheEarlierOnRequest() throws Exception{
		WallViewActivity w=tapPost(1);
		assertEquals("Bob Key", text(w, R.id.wall_view_poster_name));
		assertEquals("Bob's post", text(w, R.id.wall_view_post));
		// Post 1 has 12 comments and only the last 10 come first, so the list starts at c3.
		assertEquals("c3;c4;c5;c6;c7;c8;c9;c10;c11;c12;", comments(w));
		View last=w.commentViews.lastElement();
		assertEquals("Bob Key", text(last, R.id.poster_name_view));
		// Comment 12 is 2024-03-01 12:12:00 in the backend's UTC+3, which is 09:12 UTC, so with
		// the default zone set to UTC the row shows 9:12.
		assertEquals("1 мар 2024 в 9:12", text(last, R.id.post_info_view));
		assertEquals(View.VISIBLE, w.loadMoreView.getVisibility());
		w.loadMoreView.performClick();
		TestBackend.waitFor(() -> w.commentViews.size()>10);
		// The mention "[id1|Ann] hi" is shown as its name, "Ann hi".
		assertEquals("Ann hi;c2;c3;c4;c5;c6;c7;c8;c9;c10;c11;c12;", comments(w));
		assertEquals(View.GONE, w.loadMoreView.getVisibility());
	}

	@Test
	public void deletedCommentsTakeTheirOwnRows() throws Exception{
		// A second activity is opened from a copy of the tapped post's intent with can_delete
		// added.
		WallViewActivity w=open(new Intent(tapPost(1).getIntent()).putExtra("can_delete", true));
		ViewGroup list=w.findViewById(R.id.wall_view_scroll);
		// the first row (c3), then the second one left (c5); the row before them is the load-more one
		for(int i : new int[]{1, 2}){
			int rows=list.getChildCount();
			list.getChildAt(i).performClick();
			// Item 2 of a row's menu is the delete entry.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
			// After c3 at index 1 goes, c4 moves to index 1 and c5 to index 2, which is why the
			// second pass hits c5.
			TestBackend.waitFor(() -> list.getChildCount()==rows-1);
		}
		StringBuilder shown=new StringBuilder();
		for(int i=0;i<list.getChildCount();i++)
			if(list.getChildAt(i).findViewById(R.id.post_view)!=null)
				shown.append(text(list.getChildAt(i), R.id.post_view)).append(';');
		// Both the view list and commentViews must leave out c3 and c5.
		assertEquals("c4;c6;c7;c8;c9;c10;c11;c12;", shown.toString());
		assertEquals("c4;c6;c7;c8;c9;c10;c11;c12;", comments(w));
	}

	@Test
	public void commentIsSentAndShownAndReplyNamesTheAuthor() throws Exception{
		WallViewActivity w=tapPost(0);
		EditText box=w.findViewById(R.id.wall_view_comment_edit);
		View send=w.findViewById(R.id.wall_send_btn);
		assertFalse(send.isEnabled());
		box.setText("Nice");
		assertTrue(send.isEnabled());
		box.setText("");
		assertFalse(send.isEnabled());

		// Replying to Bob's comment names him in the menu and keeps its id for the sending.
		w.commentViews.get(0).performClick();
		ShadowAlertDialog menu=shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(w.getString(R.string.reply_to, "Bob"), menu.getItems()[0].toString());
		menu.clickOnItem(0);
		// 13 is the id of Bob's comment on Ann's post 2.
		assertEquals(13, w.replyToCid);

		// Robolectric's activity tells its focus only when told.
		shadowOf(w).setCurrentFocus(box);
		box.setText("Thanks");
		send.performClick();
		// Waits for both the new row and the emptied box, because the sending finishes both.
		TestBackend.waitFor(() -> w.commentViews.size()==2 && box.length()==0);
		assertEquals("Bob here;Thanks;", comments(w));
		assertEquals("Ann Lee", text(w.commentViews.get(1), R.id.poster_name_view));
		assertEquals(View.VISIBLE, send.getVisibility());
		// The reply target is cleared once the comment is sent.
		assertEquals(0, w.replyToCid);
	}

	/** A post as the feed parser makes it, with one attachment. */
	static NewsEntry entry(String type, String att) throws Exception{
		HashMap<Integer, String> names=new HashMap<Integer, String>();
		names.put(2, "Bob Key");
		// Source 2 is named through the map, so the post shows as Bob Key's; date 0 and empty text
		// keep only the attachment to check.
		return new NewsEntry(new JSONObject("{\"post_id\":9,\"source_id\":2,\"text\":\"\",\"date\":0,\"comments\":{\"count\":0,\"can_post\":1},\"likes\":{\"count\":0},"
				+"\"attachment\":{\"type\":\""+type+"\",\""+type+"\":"+att+"}}"), names, new HashMap<Integer, String>(), "source_id", "post_id");
	}

	@Test
	public void attachmentsOpenAndUnsupportedCallsFailQuietly() throws Exception{
		String[][] atts={{"link", "{\"url\":\"http://x.example/\",\"title\":\"X\"}", "LinkAttachView"},
				{"video", "{\"vid\":5,\"owner_id\":2,\"title\":\"V\",\"image\":\"\"}", "VideoAttachView"},
				{"audio", "{\"aid\":3,\"owner_id\":1,\"performer\":\"P\",\"title\":\"S\",\"duration\":61,\"url\":\"\"}", "AudioAttachView"},
				{"doc", "{\"title\":\"D\",\"url\":\"http://x.example/d\",\"size\":2048}", "DocAttachView"},
				{"note", "{\"nid\":4,\"owner_id\":1,\"title\":\"N\"}", "NoteAttachView"},
				{"posted_photo", "{\"src\":\"http://x.example/p.png\",\"src_big\":\"http://x.example/p.png\"}", "PhotoAttachView"}};
		WallViewActivity w=null;
		for(String[] a:atts){
			w=open(new Intent(app, WallViewActivity.class).putExtra("entry", entry(a[0], a[1])));
			// The type is the assertion message, so a failure names the attachment that got the
			// wrong view.
			assertEquals(a[0], a[2], ((ViewGroup)w.findViewById(R.id.wall_view_attach)).getChildAt(0).getClass().getSimpleName());
		}

		// A note asks notes.getById, gets error 15 and can be tapped again; a poll asks polls.getById and shows nothing.
		WallViewActivity nw=open(new Intent(app, WallViewActivity.class).putExtra("entry", entry("note", atts[4][1])));
		NoteAttachView note=(NoteAttachView)((ViewGroup)nw.findViewById(R.id.wall_view_attach)).getChildAt(0);
		note.performClick();
		assertFalse(note.isClickable());
		TestBackend.waitFor(() -> note.isClickable());
		assertEquals(View.INVISIBLE, note.findViewById(R.id.att_note_progress).getVisibility());
		WallViewActivity pw=open(new Intent(app, WallViewActivity.class).putExtra("entry", entry("poll", "{\"poll_id\":7,\"question\":\"Q?\"}")));
		// A poll leaves no visible change to wait on, so the test sleeps, then runs the main
		// looper once.
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		assertEquals(0, ((ViewGroup)pw.findViewById(R.id.wall_view_attach)).getChildCount());

		// A like counts at once and is taken back when wall.addLike fails.
		WallViewActivity own=tapPost(0);
		own.likeBtn.performClick();
		// The count goes up before the request answers.
		assertEquals(1, own.entry.numLikes);
		TestBackend.waitFor(() -> !own.likeSending);
		assertEquals(0, own.entry.numLikes);
		assertEquals(View.GONE, own.findViewById(R.id.wall_view_nlikesw).getVisibility());

		// Deleting a comment fails with error 15 on wall.deleteComment, but the row goes as the code has it.
		View row=own.commentViews.get(0);
		row.performClick();
		ShadowAlertDialog menu=shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// A comment on one's own post offers three items; the third deletes.
		assertEquals(3, menu.getItems().length);
		menu.clickOnItem(2);
		TestBackend.waitFor(() -> row.getParent()==null);

		// The own post's menu deletes through wall.delete; error 15 leaves the post and says so.
		assertTrue(own.onCreateOptionsMenu(new RoboMenu(own)));
		own.onOptionsItemSelected(null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestBackend.waitFor(() -> own.getString(R.string.err_text).equals(ShadowToast.getTextOfLatestToast()));
		// A failed delete keeps the activity open.
		assertFalse(own.isFinishing());
		// Another's post has no such menu.
		assertFalse(w.onCreateOptionsMenu(new RoboMenu(w)));
	}
}
