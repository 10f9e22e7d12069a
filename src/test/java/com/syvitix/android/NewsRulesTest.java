/*
 * Checks the rules the news code depends on, without any screens. It covers NCApi's newsfeed.get
 * paging, the execute scripts the backend accepts and the methods it refuses. It also covers how
 * NewsEntry turns a feed item into fields and keeps them through a Parcel, and how Connector and
 * NCNet handle dates. The default zone is set to UTC before each test so the formatted times are
 * fixed.
 */
package com.syvitix.android;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.res.Resources;
import android.os.Parcel;

import com.syvitix.backend.Backend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.TreeMap;

/** What the news jobs rest on: NCApi's feed paging and script routing, NewsEntry's reading of items, Connector's dates. */
@RunWith(RobolectricTestRunner.class)
public class NewsRulesTest {
	Application app=RuntimeEnvironment.getApplication();

	@Before
	public void setUp(){
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * The arguments are read as key and value pairs, so an odd count makes kv[i+1] throw.
	 */
	static JSONObject call(String... kv){
		Hashtable<String, String> a=new Hashtable<String, String>();
		for(int i=0;i<kv.length;i+=2)
			a.put(kv[i], kv[i+1]);
		return NCApi.call(a);
	}

	static JSONArray feedPage(String... kv) throws Exception{
		return call(kv).getJSONObject("response").getJSONArray("items");
	}

	@Test
	public void feedPagesOnFromWhatCameAndScriptsAreRoutedByTheirStart() throws Exception{
		// There are 25 posts, so one full page plus a short second page.
		Backend server=TestBackend.start(NewsFeedJobsTest.data(25));
		try{
			Connector.appContext=app;
			assertEquals(NCAuth.REAUTH_SUCCESS, NCAuth.doAuth("ann", "pw", null));
			JSONObject r=call("method", "newsfeed.get", "count", "50").getJSONObject("response");
			JSONArray items=r.getJSONArray("items");
			// The first page holds 20 of the 25 posts even though 50 were asked for.
			assertEquals(20, items.length());
			JSONObject top=items.getJSONObject(0);
			assertEquals(25, top.getInt("post_id"));
			// Post 25 is odd, so data gives it to user 2.
			assertEquals(2, top.getInt("source_id"));
			// The server writes Moscow time: 10:25 there is 7:25 UTC.
			assertEquals(1709277900, top.getInt("date"));
			assertEquals(2, top.getJSONObject("comments").getInt("count"));
			assertEquals("http://api.example:8080/dashboard/uploads/p.png", top.getJSONObject("attachment").getJSONObject("photo").getString("src"));
			// Only post n has an image, so the second item carries no attachment.
			assertFalse(items.getJSONObject(1).has("attachment"));
			JSONArray profiles=r.getJSONArray("profiles");
			assertEquals(2, profiles.length());
			// The profiles come back with user 2 first. User 2 has no avatar, so its photo is the
			// default picture.
			assertEquals("http://api.example:8080/dashboard/avatars/default.jpg", profiles.getJSONObject(0).getString("photo"));
			assertEquals("http://api.example:8080/dashboard/avatars/a.png", profiles.getJSONObject(1).getString("photo"));
			// A request with start_time is the next page; one without starts again at the top.
			JSONArray next=feedPage("method", "newsfeed.get", "count", "10", "start_time", "1");
			// After the 20 items already given, the next page holds the remaining 5, newest first,
			// so it starts at post 5. Asking again finds nothing left.
			assertEquals(5, next.length());
			assertEquals(5, next.getJSONObject(0).getInt("post_id"));
			assertEquals(0, feedPage("method", "newsfeed.get", "count", "10", "start_time", "1").length());
			assertEquals(25, feedPage("method", "newsfeed.get", "count", "10").getJSONObject(0).getInt("post_id"));

			// The comments script a post builds: the count and offset it names, with the authors' profiles.
			NewsEntry e=new NewsEntry();
			e.ownerID=2;
			e.postID=25;
			// The fragment from getReqGetComments is embedded in a larger script, which the
			// backend must still recognize as the comments script.
			JSONObject c=call("method", "execute", "code", "var a="+e.getReqGetComments(1, 1)+"var b=API.getProfiles({uids:a@.uid});return {c:a,p:b};").getJSONObject("response");
			assertEquals(2, c.getJSONArray("c").length());
			assertEquals("b", c.getJSONArray("c").getJSONObject(1).getString("text"));
			assertEquals(1, c.getJSONArray("c").getJSONObject(1).getInt("uid"));
			assertEquals("Ann", c.getJSONArray("p").getJSONObject(0).getString("first_name"));
			assertEquals("Ann", c.getJSONArray("pr").getString(0));
			// Other scripts and methods are refused with error 15, an empty post with error 100.
			assertEquals("unsupported execute", call("method", "execute", "code", "return API.wall.getComments({post_id:25});").getJSONObject("error").getString("error_msg"));
			for(String m:new String[]{"wall.deleteComment", "wall.addLike", "wall.deleteLike", "polls.getById", "polls.addVote", "notes.getById", "wall.delete", "photos.getWallUploadServer"})
				assertEquals("unsupported method: "+m, call("method", m).getJSONObject("error").getString("error_msg"));
			// A message that is only whitespace counts as empty.
			assertEquals(100, call("method", "wall.post", "message", " \n").getJSONObject("error").getInt("error_code"));
		}finally{
			server.stop();
		}
	}

	@Test
	public void newsEntryReadsAnItemAndKeepsItThroughAParcel() throws Exception{
		// Connector.res is set first because NewsEntry's reading is checked against app strings,
		// such as the attachment titles below.
		Connector.res=app.getResources();
		HashMap<Integer, String> names=new HashMap<Integer, String>(), photos=new HashMap<Integer, String>();
		names.put(2, "Bob Key");
		// The -5 entry gives the name for both source_id and copy_owner_id.
		names.put(-5, "Club");
		photos.put(2, "http://x.example/b.png");
		JSONObject o=new JSONObject("{\"post_id\":7,\"from_id\":2,\"source_id\":-5,\"text\":\"[id2|Bob] hi\",\"date\":1709647620,"
				+"\"comments\":{\"count\":3,\"can_post\":1},\"likes\":{\"count\":4,\"user_likes\":1},\"copy_owner_id\":-5,"
				+"\"attachment\":{\"type\":\"audio\",\"audio\":{\"aid\":3,\"owner_id\":2,\"performer\":\"P\",\"title\":\"S\",\"duration\":61}}}");
		// The last two arguments name the keys the author and the post id are read from.
		NewsEntry e=new NewsEntry(o, names, photos, "from_id", "post_id");
		assertEquals(7, e.postID);
		assertEquals(2, e.userID);
		assertEquals(-5, e.ownerID);
		assertEquals("Bob Key", e.userName);
		assertEquals("http://x.example/b.png", e.userPhotoURL);
		// The [id2|Bob] mention becomes a link to profile 2, and the rest of the text stays as it
		// is.
		assertEquals("<a href='vkprofile://view/?id=2'>Bob</a> hi", e.text);
		assertEquals("5 мар 2024 в 14:07", e.time);
		// can_post and user_likes of 1 set canComment and isLiked, and the copy_owner_id marks the
		// entry as a repost.
		assertTrue(e.canComment && e.isLiked && e.isRetweet);
		assertEquals(3, e.numComments);
		assertEquals(4, e.numLikes);
		assertEquals("Club", e.retweetUserName);
		assertEquals(3, e.attachType);
		// An audio attachment is type 3, and its title joins performer and title with " - ".
		assertEquals("P - S", e.attachTitle);
		// Comments are read under "uid", as NCApi gives them.
		assertEquals(0, e.type);
		// Each row holds the attachment type, its JSON, the expected attachType and the expected
		// title.
		String[][] kinds={{"posted_photo", "{\"src\":\"s\"}", "6", app.getString(R.string.attach_photo)}, {"graffiti", "{\"src\":\"s\"}", "8", app.getString(R.string.attach_graffiti)},
				{"poll", "{\"poll_id\":1,\"question\":\"Q?\"}", "4", "Q?"}, {"link", "{\"url\":\"http://x.example/\"}", "5", "http://x.example/"}, {"doc", "{\"title\":\"D\"}", "9", "D"}};
		for(String[] k:kinds){
			o.put("attachment", new JSONObject("{\"type\":\""+k[0]+"\",\""+k[0]+"\":"+k[1]+"}"));
			NewsEntry a=new NewsEntry(o, names, photos, "from_id", "post_id");
			// The row's type is the assert message, so a failing row names itself.
			assertEquals(k[0], k[2]+" "+k[3], a.attachType+" "+a.attachTitle);
		}

		Parcel p=Parcel.obtain();
		e.writeToParcel(p, 0);
		// The parcel is rewound before it is read back.
		p.setDataPosition(0);
		NewsEntry b=NewsEntry.CREATOR.createFromParcel(p);
		// The fields are joined into one string so a mismatch shows all of them. attachData goes
		// through a TreeMap so key order cannot affect the comparison.
		assertEquals(e.postID+" "+e.userID+" "+e.ownerID+" "+e.numComments+" "+e.time_l+" "+e.userName+" "+e.text+" "+e.attachType+" "+new TreeMap<String, String>(e.attachData)+" "+e.isRetweet+" "+e.canComment,
				b.postID+" "+b.userID+" "+b.ownerID+" "+b.numComments+" "+b.time_l+" "+b.userName+" "+b.text+" "+b.attachType+" "+new TreeMap<String, String>(b.attachData)+" "+b.isRetweet+" "+b.canComment);
	}

	@Test
	public void datesReadAsTodayYesterdayOrTheDay(){
		Resources r=app.getResources();
		int now=(int)(System.currentTimeMillis()/1000);
		assertTrue(Connector.formatDate(r, now).startsWith(r.getString(R.string.today_at)+" "));
		// now-86400 is exactly one day earlier, so it falls under the yesterday label.
		assertTrue(Connector.formatDate(r, now-86400).startsWith(r.getString(R.string.yesterday_at)+" "));
		assertEquals("5 мар 2024 в 9:05", Connector.formatDate(r, 1709629500));
		// The server's date strings are Moscow time.
		assertEquals(1709629500, NCNet.unix("2024-03-05 12:05:00"));
		// Both date formats the server uses have to give the same instant.
		assertEquals(1709629500, NCNet.unix("05.03.2024 12:05"));
	}
}
