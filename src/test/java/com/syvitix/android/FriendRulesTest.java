/*
 * Checks three rules the friend screens rest on. The first is how Connector.sortFriendList orders
 * Connector.friends under each MainActivity.friendListSort mode, or under the server's hint order.
 * The second is what the test backend answers to friend, search and request calls sent through
 * Connector.sendApiRequest after NCAuth.doAuth signs in. The third is how FriendListView filters
 * its rows as search text is typed. The tests write Connector's static fields directly, so each
 * one sets the fields it relies on before calling in. The helpers user and uids are shared with
 * FriendsJobsTest.
 */
package com.syvitix.android;

import static com.syvitix.android.FriendsJobsTest.find;
import static com.syvitix.android.FriendsJobsTest.rows;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syvitix.backend.Backend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/** The rules the friend jobs rest on: friend list orders, NCApi's friend and search answers, the friend filter. */
@RunWith(RobolectricTestRunner.class)
public class FriendRulesTest {

	/**
	 * Builds a bare profile whose fullName is first and last name joined by one space; that is the
	 * text the list rows and the filter cases compare against.
	 */
	static UserProfile user(int uid, String first, String last, boolean online){
		UserProfile u=new UserProfile();
		u.uid=uid;
		u.firstName=first;
		u.lastName=last;
		u.fullName=first+" "+last;
		u.online=online;
		return u;
	}

	/**
	 * Reads the uids in the order the sort left Connector.friends, for comparing against expected
	 * orders.
	 */
	static List<Integer> uids(){
		Vector<Integer> r=new Vector<Integer>();
		for(UserProfile u : Connector.friends)
			r.add(u.uid);
		return r;
	}

	@Test
	public void sortFriendListOrders(){
		UserProfile[] fs={user(3, "Boris", "Ivanov", false), user(2, "Anna", "Petrova", false), user(6, "Yuri", "Abramov", false)};
		// Hints are cleared first because, as the end of this test shows, a hint array overrides
		// the sort mode.
		Connector.friendHints=null;
		// Expected orders from the input 3,2,6: mode 0 sorts by first name (Anna, Boris, Yuri),
		// mode 1 by last name (Abramov, Ivanov, Petrova), and mode 2 keeps the order given.
		int[][] expect={{2, 3, 6}, {6, 3, 2}, {3, 2, 6}};
		for(int mode=0;mode<3;mode++){
			// A fresh copy for each mode, because the sort rewrites Connector.friends and every
			// mode must start from 3,2,6.
			Connector.friends=new Vector<UserProfile>(Arrays.asList(fs));
			MainActivity.friendListSort=mode;
			Connector.sortFriendList();
			assertEquals("mode "+mode, Arrays.asList(expect[mode][0], expect[mode][1], expect[mode][2]), uids());
		}
		// the hints order is the server's
		Connector.friendHints=new int[]{6, 2, 3};
		// With hints 6,2,3 the result follows them exactly, whatever mode 2 alone would give.
		Connector.sortFriendList();
		assertEquals(Arrays.asList(6, 2, 3), uids());
	}

	@Test
	public void ncApiFriendAndSearchAnswers() throws Exception{
		// Users 2 and 3 are the signed-in user's friends and 4 and 5 have sent him requests; user
		// 3 has no names or avatar, so the fallbacks show.
		Backend server=TestBackend.start("{\"users\":[{\"id\":1,\"login\":\"me\",\"password\":\"pw\",\"first_name\":\"Me\"},"
			+"{\"id\":2,\"login\":\"anna\",\"password\":\"pw\",\"first_name\":\"Anna\",\"last_name\":\"Petrova\",\"avatar\":\"a.png\"},"
			+"{\"id\":3,\"login\":\"nemo\",\"password\":\"pw\"},{\"id\":4,\"login\":\"x4\",\"password\":\"pw\"},{\"id\":5,\"login\":\"x5\",\"password\":\"pw\"}],"
			+"\"friendships\":[[1,2],[1,3]],\"requests\":[{\"from\":4,\"to\":1},{\"from\":5,\"to\":1}]}");
		try{
			Connector.appContext=RuntimeEnvironment.getApplication();
			NCAuth.doAuth("me", "pw", null);
			// uid 0 asks for the signed-in user's own friends.
			JSONArray fr=Connector.sendApiRequest(new APIRequest("friends.get").param("uid", 0)).getJSONArray("response");
			assertEquals(2, fr.length());
			JSONObject anna=fr.getJSONObject(0), nemo=fr.getJSONObject(1);
			assertEquals(2, anna.getInt("uid"));
			assertEquals("Petrova", anna.getString("last_name"));
			assertEquals(NCNet.base()+"/dashboard/avatars/a.png", anna.getString("photo_rec"));
			// A user without names gets "id" plus his uid as first name, and the default avatar in
			// every photo field.
			assertEquals("id3", nemo.getString("first_name"));
			assertEquals(NCNet.base()+"/dashboard/avatars/default.jpg", nemo.getString("photo_medium_rec"));
			assertEquals(0, Connector.sendApiRequest(new APIRequest("friends.get").param("uid", 2)).getJSONArray("response").length());
			// users.search: the count first, then the profiles, never the user himself
			JSONArray s=Connector.sendApiRequest(new com.syvitix.android.api.UsersSearch("nem", 0, 50)).getJSONObject("response").getJSONArray("s");
			// The first element is the match count, here 1 for "nem", and the profiles follow; an
			// empty query gives the zero count alone.
			assertEquals(1, s.getInt(0));
			assertEquals(3, s.getJSONObject(1).getInt("uid"));
			assertEquals("id3", s.getJSONObject(1).getString("first_name"));
			assertEquals("[0]", Connector.sendApiRequest(new com.syvitix.android.api.UsersSearch("", 0, 50)).getJSONObject("response").getJSONArray("s").toString());
			// friend requests page by offset and count
			JSONObject rq=Connector.sendApiRequest(new com.syvitix.android.api.FriendsGetRequests(1, 1)).getJSONObject("response");
			// Offset 1 and count 1 skip user 4's request and return only user 5's, both in f and
			// in p.
			assertEquals(5, rq.getJSONArray("f").getJSONObject(0).getInt("uid"));
			assertEquals(1, rq.getJSONArray("p").length());
			assertEquals(5, rq.getJSONArray("p").getJSONObject(0).getInt("uid"));
			// accept gives 2, decline 1; what the server refuses is error 176
			assertEquals(2, Connector.sendApiRequest(new APIRequest("friends.add").param("uid", 4)).getInt("response"));
			// Accepting user 4 answered 2; a repeat of the same call is refused with error 176,
			// and the same holds for declining user 5.
			assertEquals(176, Connector.sendApiRequest(new APIRequest("friends.add").param("uid", 4)).getJSONObject("error").getInt("error_code"));
			assertEquals(1, Connector.sendApiRequest(new APIRequest("friends.delete").param("uid", 5)).getInt("response"));
			assertEquals(176, Connector.sendApiRequest(new APIRequest("friends.delete").param("uid", 5)).getJSONObject("error").getInt("error_code"));
		}finally{
			server.stop();
		}
	}

	@Test
	public void friendListFilter(){
		Connector.displayDensity=1;
		Activity a=Robolectric.buildActivity(Activity.class).setup().get();
		FriendListView v=new FriendListView(a);
		v.enableGlobalSearch(false);
		a.setContentView(v);
		ListView list=find(v, ListView.class);
		EditText edit=v.findViewById(R.id.search_edit);
		Vector<UserProfile> fs=new Vector<UserProfile>(Arrays.asList(user(1, "Boris", "Ivanov", true), user(2, "Борис", "Сидоров", false),
				user(3, "Anna", "Petrova", false), user(4, "Саша", "Белов", true)));
		v.setList(fs, false);
		// Each case is a query followed by the names it must leave, in order. Matches start a word
		// ("pe" finds Petrova, "et" finds nothing) and ignore case. They also cross scripts, with
		// names in the query's own script first: "bor" puts Boris first, "бор" puts Борис first.
		String[][] cases={{"pe", "Anna Petrova"}, {"ANN", "Anna Petrova"}, {"et"}, {"bor", "Boris Ivanov", "Борис Сидоров"},
				{"бор", "Борис Сидоров", "Boris Ivanov"}, {"sasha", "Саша Белов"},
				{"", "Boris Ivanov", "Борис Сидоров", "Anna Petrova", "Саша Белов"}};
		for(String[] c : cases){
			edit.setText(c[0]);
			assertEquals(c[0], Arrays.asList(c).subList(1, c.length), rows(list));
		}
		// true keeps online friends only, so "b" leaves Boris Ivanov and, across scripts, Саша
		// Белов, but not the offline Борис Сидоров.
		v.setList(fs, true);
		edit.setText("b");
		assertEquals(Arrays.asList("Boris Ivanov", "Саша Белов"), rows(list));
		edit.setText("");
		v.setList(new Vector<UserProfile>(), false);
		// Child 1 of the view is the empty-list text, which reads no_friends when the list is
		// empty and no query is typed.
		TextView none=(TextView)v.getChildAt(1);
		assertEquals(View.VISIBLE, none.getVisibility());
		assertEquals(a.getString(R.string.no_friends), none.getText().toString());
	}
}
