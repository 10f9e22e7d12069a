/*
 * Drives the friend screens end to end against a test backend started fresh from DATA for each
 * test. It covers the friends tab with its sections, local filter and server search, the friend
 * pickers used by new posts and by FriendsActivity in select mode, accepting and declining friend
 * requests, and people search. Each test signs in through the shared signIn helper and then reads
 * screens through find, rows and tapRow, which FriendRulesTest also uses. Backend answers arrive
 * off the main thread, so checks poll with TestBackend.waitFor until the expected rows or views
 * appear.
 */
package com.syvitix.android;

import static com.syvitix.android.WallProfileJobsTest.layout;
import static com.syvitix.android.WallProfileJobsTest.next;
import static com.syvitix.android.WallProfileJobsTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syvitix.backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/** Friends tab, friend pickers, friend requests and people search. */
@RunWith(RobolectricTestRunner.class)
public class FriendsJobsTest {
	/**
	 * User 1 has friends 3, 2 and 6 and pending requests from 4, 5 and 7; Anna (2) has no pending
	 * requests, which the empty requests screen test relies on.
	 */
	static final String DATA="{\"users\":[{\"id\":1,\"login\":\"demo\",\"password\":\"pw\",\"first_name\":\"Demo\",\"last_name\":\"User\"},"
		+"{\"id\":2,\"login\":\"anna\",\"password\":\"pw\",\"first_name\":\"Anna\",\"last_name\":\"Petrova\"},"
		+"{\"id\":3,\"login\":\"boris\",\"password\":\"pw\",\"first_name\":\"Boris\",\"last_name\":\"Ivanov\"},"
		+"{\"id\":4,\"login\":\"vera\",\"password\":\"pw\",\"first_name\":\"Vera\",\"last_name\":\"Smirnova\"},"
		+"{\"id\":5,\"login\":\"gleb\",\"password\":\"pw\",\"first_name\":\"Gleb\",\"last_name\":\"Zorin\"},"
		+"{\"id\":6,\"login\":\"yuri\",\"password\":\"pw\",\"first_name\":\"Yuri\",\"last_name\":\"Abramov\"},"
		+"{\"id\":7,\"login\":\"dana\",\"password\":\"pw\",\"first_name\":\"Dana\",\"last_name\":\"Zorina\"}],"
		+"\"friendships\":[[1,3],[1,2],[1,6],[2,3]],\"requests\":[{\"from\":4,\"to\":1},{\"from\":5,\"to\":1},{\"from\":7,\"to\":1}]}";
	Backend server;
	Application app=RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception{
		server=TestBackend.start(DATA);
	}

	@After
	public void tearDown(){
		server.stop();
	}

	/**
	 * Depth-first search: returns the view itself if it is of the class, otherwise the first match
	 * among its descendants in child order, or null when there is none.
	 */
	static <T> T find(View v, Class<T> cls){
		if(cls.isInstance(v))
			return cls.cast(v);
		if(v instanceof ViewGroup)
			for(int i=0;i<((ViewGroup)v).getChildCount();i++){
				T t=find(((ViewGroup)v).getChildAt(i), cls);
				if(t!=null)
					return t;
			}
		return null;
	}

	/** Texts of a list's rows and section titles, without its header and footer. */
	static List<String> rows(ListView list){
		// Runs posted main-thread work first, so adapter changes from finished requests show
		// before the rows are read.
		ShadowLooper.idleMainLooper();
		List<String> r=new ArrayList<String>();
		ListAdapter a=list.getAdapter();
		// Adapter positions include headers and footers, so the loop runs from the header count up
		// to the count less the footers.
		for(int i=list.getHeaderViewsCount();i<a.getCount()-list.getFooterViewsCount();i++){
			View v=a.getView(i, null, list);
			// Section titles are plain TextViews; friend rows are layouts whose name sits in
			// flist_item_text.
			r.add(((TextView)(v instanceof TextView ? v : v.findViewById(R.id.flist_item_text))).getText().toString());
		}
		return r;
	}

	static Intent tapRow(ListView list, String name){
		List<String> r=rows(list);
		// The name must be among the rows, or indexOf gives -1 and the click lands on the wrong
		// position; the row index is shifted by the header count to get the adapter position.
		int pos=r.indexOf(name)+list.getHeaderViewsCount();
		list.performItemClick(null, pos, list.getAdapter().getItemId(pos));
		// The next activity in the application's started queue, or null when the click started
		// nothing.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static String badge(MainActivity main, int tab){
		// Reads the tab bar's private tabs vector, then one tab's badge text, by reflection; null
		// means no badge.
		Vector<?> tabs=ReflectionHelpers.getField(main.tabbar, "tabs");
		return ReflectionHelpers.getField(tabs.elementAt(tab), "badge");
	}

	FriendsActivity friendsTab(MainActivity main){
		// Tab 3 is friends, and its content activity is registered under the id a3.
		main.tabbar.setCurrentTab(3, false);
		return (FriendsActivity)main.getLocalActivityManager().getActivity("a3");
	}

	@Test
	public void friendsTabSortsFiltersSearchesAndOpensWalls() throws Exception{
		// Last-name order is stored before sign-in, so the all-friends section reads Abramov,
		// Ivanov, Petrova while the important section keeps another order, here Boris, Anna, Yuri.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("friendsOrder", "lastname").commit();
		MainActivity main=signIn("demo");
		FriendsActivity f=friendsTab(main);
		ListView list=find(f.allFriendsView, ListView.class);
		assertEquals(Arrays.asList(f.getString(R.string.important_friends), "Boris Ivanov", "Anna Petrova", "Yuri Abramov",
				f.getString(R.string.all_friends), "Yuri Abramov", "Boris Ivanov", "Anna Petrova"), rows(list));
		EditText search=f.allFriendsView.findViewById(R.id.search_edit);
		// friends that match come first, then the server's matches once the end of the list shows
		search.setText("pe");
		// Laying the list out shows its end, which starts the server search.
		layout(main);
		// Four rows: the friends title and Anna, then the global title and Anna again, because the
		// server's matches still include friends.
		TestBackend.waitFor(() -> rows(list).size()==4);
		assertEquals(Arrays.asList(f.getString(R.string.search_friends), "Anna Petrova", f.getString(R.string.search_global), "Anna Petrova"), rows(list));
		search.setText("zor");
		layout(main);
		TestBackend.waitFor(() -> rows(list).size()==3);
		// No friend matches "zor", so the friends title is left out and only the global section
		// shows.
		assertEquals(Arrays.asList(f.getString(R.string.search_global), "Gleb Zorin", "Dana Zorina"), rows(list));
		Intent wall=tapRow(list, "Dana Zorina");
		assertEquals(WallActivity.class.getName(), wall.getComponent().getClassName());
		// The opened wall is Dana's, uid 7.
		assertEquals(7, wall.getIntExtra("wall_id", 0));
		search.setText("qqq");
		layout(main);
		// Child 1 of the friends view is the empty-result text.
		TextView none=(TextView)f.allFriendsView.getChildAt(1);
		TestBackend.waitFor(() -> none.getVisibility()==View.VISIBLE);
		assertEquals(f.getString(R.string.nothing_found), none.getText().toString());
		// clearing the search hides that text and the spinner of the server search under way,
		// and scrolling then asks the server for nothing
		search.setText("");
		assertEquals(View.GONE, none.getVisibility());
		// Typing and then clearing, with a layout each time, lets a server search start and then
		// be dropped; the footer, which is the last adapter row, must end hidden.
		search.setText("pe");
		layout(main);
		search.setText("");
		layout(main);
		ListAdapter a=list.getAdapter();
		assertEquals(View.GONE, a.getView(a.getCount()-1, null, list).getVisibility());
	}

	@Test
	public void friendPickersReturnTheProfile() throws Exception{
		MainActivity main=signIn("demo");
		main.tabbar.setCurrentTab(1, false);
		main.getLocalActivityManager().getActivity("a1").findViewById(R.id.wall_add_post).performClick();
		NewPostActivity post=next(NewPostActivity.class);
		// The mention button asks for a friend for result; the picker is then built from that same
		// intent.
		post.mentionBtn.performClick();
		ShadowActivity.IntentForResult pick=shadowOf(post).getNextStartedActivityForResult();
		FriendSelectActivity sel=Robolectric.buildActivity(FriendSelectActivity.class, pick.intent).setup().get();
		// The picker's rows are direct children of its layout, each holding its name in
		// flist_item_text.
		for(int i=0;i<sel.layout.getChildCount();i++)
			if(((TextView)sel.layout.getChildAt(i).findViewById(R.id.flist_item_text)).getText().toString().equals("Anna Petrova"))
				sel.layout.getChildAt(i).performClick();
		assertTrue(sel.isFinishing());
		// Hands the picker's result back to the post, which inserts a mention of the form
		// [id<uid>|name] followed by a space.
		shadowOf(post).receiveResult(pick.intent, shadowOf(sel).getResultCode(), shadowOf(sel).getResultIntent());
		assertEquals("[id2|Anna Petrova] ", post.edit.getText().toString());
		// the friends list in picking mode
		FriendsActivity f=Robolectric.buildActivity(FriendsActivity.class, new Intent().putExtra("select", true)).setup().get();
		tapRow(find(f.allFriendsView, ListView.class), "Yuri Abramov");
		assertTrue(f.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(f).getResultCode());
		assertEquals(6, ((UserProfile)shadowOf(f).getResultIntent().getParcelableExtra("profile")).uid);
	}

	@Test
	public void requestsAreAcceptedAndDeclined() throws Exception{
		MainActivity main=signIn("demo");
		// as the poll does when the counters report three requests
		Connector.longPoll.numFriendRequests=3;
		// The counter and badge are set by hand to 3, so each accept or decline can be seen taking
		// one off.
		main.setTabBadge(3, 3);
		FriendsActivity f=friendsTab(main);
		((View)f.numView.getParent()).performClick();
		// A click on the parent of the requests counter opened the requests screen.
		FriendRequestsActivity r=next(FriendRequestsActivity.class);
		FriendRequestsView rv=find(r.getWindow().getDecorView(), FriendRequestsView.class);
		// Requests load from the server in the background; all three pending ones are expected,
		// with Vera's first.
		TestBackend.waitFor(() -> rv.reqs.length==3);
		layout(r);
		assertEquals("Vera Smirnova", ((TextView)rv.list.getChildAt(0).findViewById(R.id.friend_req_name)).getText().toString());
		for(int row=0;row<2;row++){
			View item=rv.list.getChildAt(row);
			// Row 0 is accepted and row 1 declined; both buttons go disabled at once, before the
			// answer comes, and the result text shows when it does.
			item.findViewById(row==0 ? R.id.friend_req_btn_add : R.id.friend_req_btn_decline).performClick();
			assertFalse(item.findViewById(R.id.friend_req_btn_add).isEnabled());
			assertFalse(item.findViewById(R.id.friend_req_btn_decline).isEnabled());
			TestBackend.waitFor(() -> item.findViewById(R.id.friends_req_result).getVisibility()==View.VISIBLE);
			assertEquals(r.getString(row==0 ? R.string.friend_req_accepted : R.string.friend_req_declined), ((TextView)item.findViewById(R.id.friends_req_result)).getText().toString());
			// Each answer takes one off the badge: 3 becomes 2, then 1.
			assertEquals(String.valueOf(2-row), badge(main, 3));
		}
		// The accepted Vera, uid 4, is appended at the end of Connector.friends.
		assertEquals(4, Connector.friends.lastElement().uid);
		// the server now holds only Dana's request
		((View)f.numView.getParent()).performClick();
		FriendRequestsActivity r2=next(FriendRequestsActivity.class);
		FriendRequestsView rv2=find(r2.getWindow().getDecorView(), FriendRequestsView.class);
		// Vera's request was accepted and Gleb's declined, so only Dana's, uid 7, is left.
		TestBackend.waitFor(() -> rv2.reqs.length==1);
		assertEquals(7, rv2.reqs[0].profile.uid);
		// a failed request shows the error and turns the buttons back on
		layout(r2);
		// With the backend stopped the accept fails, the error toast shows and both buttons come
		// back on, so the request can be tried again.
		server.stop();
		View item=rv2.list.getChildAt(0);
		item.findViewById(R.id.friend_req_btn_add).performClick();
		TestBackend.waitFor(() -> ShadowToast.getLatestToast()!=null);
		assertEquals(r2.getString(R.string.error), ShadowToast.getTextOfLatestToast());
		assertTrue(item.findViewById(R.id.friend_req_btn_add).isEnabled());
		assertTrue(item.findViewById(R.id.friend_req_btn_decline).isEnabled());
		// Started again so tearDown has a running backend to stop.
		server=TestBackend.start(DATA);
	}

	@Test
	public void peopleSearchFromEmptyRequestsScreen() throws Exception{
		// Anna has no pending requests, so the requests screen shows its empty text.
		MainActivity main=signIn("anna");
		FriendsActivity f=friendsTab(main);
		((View)f.numView.getParent()).performClick();
		FriendRequestsActivity r=next(FriendRequestsActivity.class);
		FriendRequestsView rv=find(r.getWindow().getDecorView(), FriendRequestsView.class);
		TextView noReqs=(TextView)rv.getChildAt(1);
		TestBackend.waitFor(() -> noReqs.getVisibility()==View.VISIBLE);
		assertEquals(r.getString(R.string.no_friend_requests), noReqs.getText().toString());
		((ViewGroup)r.findViewById(R.id.title_buttons_container_right)).getChildAt(0).performClick();
		// The first right-hand title button on the requests screen opened people search.
		UsersSearchActivity s=next(UsersSearchActivity.class);
		SearchUsersView sv=find(s.getWindow().getDecorView(), SearchUsersView.class);
		ListView list=find(sv, ListView.class);
		EditText edit=sv.findViewById(R.id.search_edit);
		// a search sent while the one before still loads shows its own results
		edit.setText("qqq");
		// Two searches back to back: the first may still be loading when the second goes out, and
		// only the second's two Zorin rows may show.
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		edit.setText("zor");
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		TestBackend.waitFor(() -> rows(list).size()==2);
		assertEquals(Arrays.asList("Gleb Zorin", "Dana Zorina"), rows(list));
		Intent wall=tapRow(list, "Gleb Zorin");
		assertEquals(WallActivity.class.getName(), wall.getComponent().getClassName());
		assertEquals(5, wall.getIntExtra("wall_id", 0));
		edit.setText("qqq");
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		TextView none=(TextView)sv.getChildAt(1);
		// The empty-result text must read nothing_found, and the list must hold no rows.
		TestBackend.waitFor(() -> none.getText().toString().equals(s.getString(R.string.nothing_found)));
		assertEquals(View.VISIBLE, none.getVisibility());
		assertEquals(0, rows(list).size());
	}

	/** Whether the row at the list position shows a loaded photo. */
	static boolean photoShown(ListView list, int pos){
		// Row views exist only for visible rows, so the child index is the list position less the
		// first visible position.
		ImageView v=list.getChildAt(pos-list.getFirstVisiblePosition()).findViewById(R.id.flist_item_photo);
		// Loaded means a bitmap that was not made from the photo_loading placeholder resource.
		return v.getDrawable() instanceof BitmapDrawable && shadowOf(v.getDrawable()).getCreatedFromResId()!=R.drawable.photo_loading;
	}

	@Test
	public void scrolledListsLoadTheTopRowsPhoto() throws Exception{
		// This test needs its own data: 40 users with ids 2 to 41, all named Zed, so one search
		// returns them all.
		server.stop();
		StringBuilder d=new StringBuilder("{\"users\":[{\"id\":1,\"login\":\"me\",\"password\":\"pw\",\"first_name\":\"Me\"}");
		Vector<UserProfile> fs=new Vector<UserProfile>();
		for(int i=2;i<=41;i++){
			d.append(",{\"id\":"+i+",\"login\":\"u"+i+"\",\"password\":\"pw\",\"first_name\":\"Zed\",\"last_name\":\"N"+i+"\",\"avatar\":\"p"+i+".png\"}");
			UserProfile u=FriendRulesTest.user(i, "Zed", "N"+i, false);
			// The friend profiles point at f-named avatar files, not at the p-named ones the
			// server users have.
			u.photo=NCNet.avatarUrl("f"+i+".png");
			fs.add(u);
		}
		server=TestBackend.start(d+"]}");
		// Puts a default avatar image into the backend's files.
		Files.copy(Paths.get("stubs/backend/files/avatars/default.png"), new File(TestBackend.files, "avatars/default.png").toPath());
		Connector.appContext=app;
		// Signs in without the UI, so the screens below can call the server directly.
		NCAuth.doAuth("me", "pw", null);
		// people search: the search bar is scrolled away above the top row
		UsersSearchActivity s=Robolectric.buildActivity(UsersSearchActivity.class).setup().get();
		SearchUsersView sv=find(s.getWindow().getDecorView(), SearchUsersView.class);
		ListView list=find(sv, ListView.class);
		EditText edit=sv.findViewById(R.id.search_edit);
		edit.setText("zed");
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		TestBackend.waitFor(() -> rows(list).size()==40);
		// Scrolls to row 20, so the search bar header is off screen and the top visible row is a
		// user row whose photo must still load.
		list.setSelection(20);
		layout(s);
		TestBackend.waitFor(() -> photoShown(list, list.getFirstVisiblePosition()));
		// a friend list with hints: the search bar and both section titles lie above the top row
		Activity a=Robolectric.buildActivity(Activity.class).setup().get();
		FriendListView fv=new FriendListView(a);
		a.setContentView(fv);
		fv.setList(fs, false);
		// The first three friends as hints add a hints section above the full list.
		fv.setFirstHints(new Vector<UserProfile>(fs.subList(0, 3)));
		ListView fl=find(fv, ListView.class);
		layout(a);
		// After scrolling past the search bar and both section titles, the top row must still get
		// its photo.
		fl.setSelection(20);
		layout(a);
		TestBackend.waitFor(() -> photoShown(fl, fl.getFirstVisiblePosition()));
	}
}
