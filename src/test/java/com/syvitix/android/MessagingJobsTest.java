/*
 * Runs the messaging screens and API wrapper against a local TestBackend seeded by data(), which
 * each test starts fresh and stops afterwards. setUp also clears the static caches the app keeps
 * between screens (friends, open chats, dialog list, current chat, NCApi dialog and history
 * caches) and puts a fresh semaphore on LongPollService, so earlier tests leave nothing behind.
 * Some tests sign in through stored preferences and MainActivity, others straight through
 * NCAuth.doAuth. other() acts as a second user over plain HTTP, creating server-side changes the
 * app must then discover. NCApi calls go through call(), which turns key/value pairs into a
 * request table.
 */
package com.syvitix.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.syvitix.backend.Backend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Semaphore;

/** The Messages tab, chat, one message and new-message polling, and the NCApi calls under them. */
@RunWith(RobolectricTestRunner.class)
public class MessagingJobsTest {
	Backend server;
	Application app;
	/**
	 * Kept so newMessages can pause and resume the main screen after changing settings.
	 */
	ActivityController<MainActivity> mainCtl;

	/** demo (1) has a read dialog with boris (3) and twelve messages m1..m12 with anna (2), the last one unread. */
	static String data(){
		// Message id 1 is the one from boris, so the loop's messages take ids 2..13: m1 is id 2
		// and m12 is id 13.
		StringBuilder m=new StringBuilder("{'id':1,'from':3,'to':1,'text':'yo','date':'2024-03-04 09:00:00'}");
		for(int k=1;k<=12;k++)
			m.append(String.format(",{'id':%d,'from':%d,'to':%d,'text':'m%d','date':'2024-03-05 10:%02d:00','read':%b}", k+1, k%2==1 ? 1 : 2, k%2==1 ? 2 : 1, k, k, k!=12));
		return ("{'users':[{'id':1,'login':'demo','password':'pw1','first_name':'Demo','last_name':'User'},"
				+"{'id':2,'login':'anna','password':'pw2','first_name':'Anna','last_name':'Zeta','avatar':'a.png'},"
				+"{'id':3,'login':'boris','password':'pw3','first_name':'Boris','last_name':'Alpha'},{'id':4,'login':'vera','password':'pw4','first_name':'Vera','last_name':'Beta'}],"
				+"'friendships':[[1,2],[1,3]],'requests':[{'from':4,'to':1}],'messages':["+m+"]}").replace('\'', '"');
	}

	@Before
	public void setUp() throws Exception{
		// A fresh server per test resets all users, sessions and messages to data().
		server=TestBackend.start(data());
		TestBackend.allowActivityGroups();
		app=RuntimeEnvironment.getApplication();
		Connector.appContext=app;
		// inited=false, together with the cleared lists, makes the app load friends and dialogs
		// again instead of reusing those from an earlier test.
		Connector.inited=false;
		Connector.friends.clear();
		Connector.openChats.clear();
		DialogsActivity.dialogs.clear();
		ChatActivity.instance=null;
		// A fresh one-permit semaphore, so every test starts with the permit free.
		LongPollService.addOwnMessage=new Semaphore(1);
		NCApi.invalidateDialogs();
		NCApi.invalidateHistory(2);
		NCApi.invalidateHistory(3);
	}

	@After
	public void tearDown(){
		server.stop();
	}

	MainActivity signedIn() throws Exception{
		// Stored credentials let MainActivity start signed in without the login screen.
		app.getSharedPreferences((String)null, 0).edit().putString("login", "demo").putString("pass", "pw1").putInt("uid", 1)
			.putString("sid", "nc").putString("secret", "nc").commit();
		mainCtl=Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main=mainCtl.get();
		// demo has exactly two friends in data(), so size 2 means the friend list has loaded.
		TestBackend.waitFor(() -> Connector.friends.size()==2);
		return main;
	}

	/** The chat with that user, as a Messages-tab row opens it. */
	ActivityController<ChatActivity> chat(int uid, String name){
		UserProfile p=new UserProfile();
		p.uid=uid;
		p.fullName=name;
		// The profile travels as a parcelable extra, as it does from a Messages-tab row.
		return Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class).putExtra("profile", p)).setup();
	}

	/** Anna's chat, signed in, with its first page loaded. */
	ChatActivity openChat() throws Exception{
		assertEquals(NCAuth.REAUTH_SUCCESS, NCAuth.doAuth("demo", "pw1", null));
		ChatActivity chat=chat(2, "Anna Zeta").get();
		// Anna's dialog has 12 messages; an offset of 10 means the first page is loaded, with 2
		// older ones left.
		TestBackend.waitFor(() -> chat.state.offset==10);
		return chat;
	}

	/** The chat's messages, top to bottom. */
	static List<Message> msgs(ChatActivity chat){
		List<Message> l=new ArrayList<Message>();
		ViewGroup g=chat.findViewById(R.id.chat_scroll);
		// Only children tagged with a Message count, so other rows in the scroll container are
		// skipped.
		for(int i=0;i<g.getChildCount();i++)
			if(g.getChildAt(i).getTag() instanceof Message)
				l.add((Message)g.getChildAt(i).getTag());
		return l;
	}

	static String text(View v, int id){
		return ((TextView)v.findViewById(id)).getText().toString();
	}

	static String text(android.app.Activity a, int id){
		return text(a.getWindow().getDecorView(), id);
	}

	/** An index.php action as another user signed in on their own, as their own device would. */
	static String other(String login, String pass, String action, String body) throws Exception{
		// The address is fixed, so it has to match where TestBackend listens.
		HttpURLConnection c=(HttpURLConnection)new URL("http://127.0.0.1:8080/api/index.php?action=login").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(("username="+login+"&password="+pass).getBytes(StandardCharsets.UTF_8));
		// Only the part before the first ";" is the name=value pair that can be sent back; the
		// rest are cookie attributes.
		String cookie=c.getHeaderField("Set-Cookie").split(";")[0];
		c.getInputStream().close();
		c=(HttpURLConnection)new URL("http://127.0.0.1:8080/api/index.php?action="+action).openConnection();
		c.setRequestProperty("Cookie", cookie);
		c.setDoOutput(true);
		c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/**
	 * kv must alternate key and value; an odd count throws when reading kv[i+1].
	 */
	static JSONObject call(String... kv){
		Hashtable<String, String> args=new Hashtable<String, String>();
		for(int i=0;i<kv.length;i+=2)
			args.put(kv[i], kv[i+1]);
		return NCApi.call(args);
	}

	@Test
	public void messagesTab() throws Exception{
		MainActivity main=signedIn();
		// Index 2 is the Messages tab; its content is a child activity of the local activity
		// manager.
		main.tabbar.setCurrentTab(2, false);
		DialogsActivity d=(DialogsActivity)main.getLocalActivityManager().getCurrentActivity();
		assertEquals(4, d.layout.getChildCount());
		View anna=d.layout.getChildAt(2), boris=d.layout.getChildAt(3);
		assertEquals("Anna Zeta", text(anna, R.id.dialogs_user_name));
		// Anna's row comes first because m12 (10:12 on the 5th) is newer than boris's 'yo' from
		// the 4th.
		assertEquals("m12", text(anna, R.id.dialogs_message));
		assertEquals(Connector.formatDateShort(NCNet.unix("2024-03-05 10:12:00")), text(anna, R.id.dialogs_time));
		assertEquals(NCNet.HOST_HTTP+"/dashboard/avatars/a.png", anna.findViewById(R.id.dialogs_user_photo).getTag());
		// Anna's row gets the tinted background because her last message is unread; boris's read
		// dialog gets transparent 0.
		assertEquals(0xffdae2ec, ((ColorDrawable)anna.findViewById(R.id.dialogs_dir).getBackground()).getColor());
		assertEquals(0, ((ColorDrawable)boris.findViewById(R.id.dialogs_dir).getBackground()).getColor());
		anna.performClick();
		Intent chat=shadowOf(app).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(2, ((UserProfile)chat.getParcelableExtra("profile")).uid);

		EditText search=d.findViewById(R.id.search_edit);
		search.setText("vera");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// vera is not in any dialog, so the search goes to the server; the wait ends when her row
		// alone has replaced the dialog rows.
		TestBackend.waitFor(() -> d.layout.getChildCount()==3 && "Vera Beta".equals(text(d.layout.getChildAt(2), R.id.dialogs_user_name)));
		search.setText("");
		// An empty search brings back both dialog rows at once, with no wait.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(4, d.layout.getChildCount());
	}

	@Test
	public void chat() throws Exception{
		ChatActivity chat=openChat();
		List<Message> l=msgs(chat);
		// The first page holds the ten newest, m3..m12, top to bottom; m11 is demo's (out) and m12
		// is anna's.
		assertEquals("m3", l.get(0).text);
		assertEquals("m12", l.get(9).text);
		assertFalse(l.get(9).out);
		assertTrue(l.get(8).out);
		assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_load_more_wrap).getVisibility());
		chat.findViewById(R.id.chat_load_more_btn).performClick();
		// The second page brings the remaining 2, offset 12, and since nothing older is left the
		// load-more row hides.
		TestBackend.waitFor(() -> chat.state.offset==12);
		assertEquals("m1", msgs(chat).get(0).text);
		assertEquals(View.GONE, chat.findViewById(R.id.chat_load_more_wrap).getVisibility());

		// Empty text is not sent.
		assertFalse(chat.sendBtn.isEnabled());
		chat.sendMessage("", true);
		assertEquals(12, msgs(chat).size());
		EditText edit=chat.findViewById(R.id.chat_msg_edit);
		edit.setText("hello anna");
		assertTrue(chat.sendBtn.isEnabled());
		chat.sendBtn.performClick();
		// The text is cleared and the message shown at index 12 right away; sentIDs grows only
		// when the server confirms.
		assertEquals("", edit.getText().toString());
		assertEquals("hello anna", msgs(chat).get(12).text);
		TestBackend.waitFor(() -> chat.state.sentIDs.size()==1);
		// Reading anna's side over HTTP shows that the server really stored the message.
		assertTrue(other("anna", "pw2", "get_messages", "with_user_id=1").contains("\"message\":\"hello anna\""));
		assertEquals("hello anna", DialogsActivity.dialogs.get(0).lastMessage);

		// A send the server refuses shows the error.
		chat.sendMessage(" ", true);
		TestBackend.waitFor(() -> msgs(chat).get(13).sendFailed);
		assertEquals(chat.getString(R.string.msg_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void chatOpenedOverAnother() throws Exception{
		assertEquals(NCAuth.REAUTH_SUCCESS, NCAuth.doAuth("demo", "pw1", null));
		ActivityController<ChatActivity> annaCtl=chat(2, "Anna Zeta");
		ChatActivity anna=annaCtl.get();
		TestBackend.waitFor(() -> anna.state.offset==10);
		// Boris's chat finishes Anna's, whose destroy comes after: Boris's stays the open chat.
		ChatActivity boris=chat(3, "Boris Alpha").get();
		// Boris has one message with demo, so his first page ends at offset 1.
		TestBackend.waitFor(() -> boris.state.offset==1);
		assertTrue(anna.isFinishing());
		annaCtl.pause().stop().destroy();
		// Anna's late destroy must not clear the static instance that now points to boris's chat.
		assertSame(boris, ChatActivity.instance);
		// Anna's chat opened again shows the view kept from before, and is active.
		ChatActivity again=chat(2, "Anna Zeta").get();
		// The view kept from the earlier chat still holds its 10 loaded messages.
		assertEquals(10, msgs(again).size());
		assertTrue(again.state.isActive);
	}

	@Test
	public void oneMessage() throws Exception{
		ChatActivity chat=openChat();
		ViewGroup g=chat.findViewById(R.id.chat_scroll);
		// The last child is m12's row; its click opens the single-message screen with the message
		// already in the intent.
		g.getChildAt(g.getChildCount()-1).performClick();
		Intent i=shadowOf(app).getNextStartedActivity();
		MessageViewActivity v=Robolectric.buildActivity(MessageViewActivity.class, i).setup().get();
		assertEquals("m12", text(v, R.id.wall_view_post));
		assertEquals("Anna Zeta", text(v, R.id.wall_view_poster_name));

		// Opened by id, the message comes through messages.getById.
		MessageViewActivity byId=Robolectric.buildActivity(MessageViewActivity.class,
				new Intent(app, MessageViewActivity.class).putExtra("msg_id", 12).putExtra("sender_name", "Anna Zeta")).setup().get();
		// msg_id 12 is m11 in data(), so the text is fetched by id rather than passed in.
		TestBackend.waitFor(() -> "m11".equals(text(byId, R.id.wall_view_post)));
		assertEquals(View.VISIBLE, byId.findViewById(R.id.wall_view_profile_btn).getVisibility());
	}

	@Test
	public void newMessages() throws Exception{
		MainActivity main=signedIn();
		Intent si=shadowOf(app).getNextStartedService();
		assertEquals(LongPollService.class.getName(), si.getComponent().getClassName());
		// The service is built from the intent MainActivity tried to start, because Robolectric
		// only records that start.
		ServiceController<LongPollService> sc=Robolectric.buildService(LongPollService.class, si).create();
		LongPollService svc=sc.get();
		try{
			// First round: the server's counts on the badges; the current messages are only noted.
			List<?> tabs=ReflectionHelpers.getField(main.tabbar, "tabs");
			// The first poll sets both badges to 1 from the server's counts and the service counts
			// 1 new message.
			TestBackend.waitFor(() -> svc.numNewMessages==1 && "1".equals(ReflectionHelpers.getField(tabs.get(2), "badge"))
					&& "1".equals(ReflectionHelpers.getField(tabs.get(3), "badge")));
			ChatActivity chat=openChat();
			chat.sendMessage("mine", true);
			TestBackend.waitFor(() -> chat.state.sentIDs.size()==1);
			other("anna", "pw2", "send_message", "to_user_id=1&message=new+from+anna");
			other("boris", "pw3", "send_message", "to_user_id=1&message=from+boris");

			// Next round: anna's message reaches her open chat (the own one is not taken for incoming), and both raise the alert.
			NotificationManager nm=(NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
			// 10 loaded messages plus "mine" and anna's reply make 12; boris's message does not
			// enter anna's chat but still counts toward the notification.
			TestBackend.waitFor(() -> shadowOf(nm).getNotification(10)!=null && msgs(chat).size()==12 && "2".equals(ReflectionHelpers.getField(tabs.get(2), "badge")));
			Notification n=shadowOf(nm).getNotification(10);
			// The notification counts 2, for the messages from anna and boris.
			assertEquals(2, n.number);
			assertEquals("mine", msgs(chat).get(10).text);
			assertEquals("new from anna", msgs(chat).get(11).text);

			// With sound, vibration and light turned off in Settings, the next alert comes without them.
			main.showSettings();
			SettingsActivity s=Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
			for(String k : new String[]{"notifySound", "notifyVibrate", "notifyLED"})
				((CheckBoxPreference)s.findPreference(k)).setChecked(false);
			s.finish();
			// The pause/resume round happens before the next alert, after the preferences changed.
			mainCtl.pause().resume();
			// Cancelling first means the wait can only end on the new alert.
			nm.cancel(10);
			other("anna", "pw2", "send_message", "to_user_id=1&message=quiet");
			TestBackend.waitFor(() -> shadowOf(nm).getNotification(10)!=null);
			// defaults 0 and no sound: the alert takes no sound, vibration or light defaults.
			assertEquals(0, shadowOf(nm).getNotification(10).defaults);
			assertNull(shadowOf(nm).getNotification(10).sound);

			Intent open=shadowOf(n.contentIntent).getSavedIntent();
			MainActivity again=Robolectric.buildActivity(MainActivity.class, open).setup().get();
			// The notification's intent reopens the main screen on the Messages tab.
			assertTrue(again.getLocalActivityManager().getCurrentActivity() instanceof DialogsActivity);
		}finally{
			// Destroying the service even on failure ends its polling before the server stops.
			sc.destroy();
		}
	}

	@Test
	public void apiCalls() throws Exception{
		assertEquals(NCAuth.REAUTH_SUCCESS, NCAuth.doAuth("demo", "pw1", null));
		// History pages run back from the newest: count first, then the page, newest first.
		JSONArray h=call("method", "messages.getHistory", "uid", "2", "count", "3", "offset", "10").getJSONArray("response");
		assertEquals(3, h.length());
		assertEquals(12, h.getInt(0));
		assertEquals("m2", h.getJSONObject(1).getString("body"));
		assertEquals(0, h.getJSONObject(1).getInt("out"));
		assertEquals(1, h.getJSONObject(2).getInt("out"));
		assertEquals(100, call("method", "messages.send", "uid", "2", "message", " ").getJSONObject("error").getInt("error_code"));
		assertEquals("recipient not found", call("method", "messages.send", "uid", "9", "message", "x").getJSONObject("error").getString("error_msg"));
		int mid=call("method", "messages.send", "uid", "2", "message", "a\nb").getInt("response");
		// A newline in sent text comes back stored as "<br>".
		assertEquals("a<br>b", call("method", "messages.getHistory", "uid", "2", "count", "1", "offset", "0").getJSONArray("response").getJSONObject(1).getString("body"));
		// getById answers with a count first, so the message is at index 1.
		assertEquals(mid, call("method", "messages.getById", "mid", mid+"").getJSONArray("response").getJSONObject(1).getInt("mid"));
		assertEquals(15, call("method", "messages.getById", "mid", "999").getJSONObject("error").getInt("error_code"));
		// execute runs the script and returns its variables by name; "bor" finds one user, boris
		// (uid 3).
		JSONObject s=call("method", "execute", "code", "var a=API.messages.search({q:\"bor\",count:50});").getJSONObject("response");
		assertEquals(1, s.getJSONArray("a").getInt(0));
		assertEquals(3, s.getJSONArray("a").getJSONObject(1).getInt("uid"));

		// A server that forgot the session: signed in again with the stored login, and the call retried.
		server.stop();
		server=TestBackend.start(data());
		// The new server knows no session, yet the call succeeds: NCApi signs in again with the
		// stored login and retries.
		assertEquals(12, call("method", "messages.getHistory", "uid", "2", "count", "1", "offset", "0").getJSONArray("response").getInt(0));
		server.stop();
		server=TestBackend.start(data().replace("pw1", "changed"));
		// With demo's password changed on the server, signing in again fails and the call ends in
		// error 5.
		assertEquals(5, call("method", "messages.getHistory", "uid", "2", "count", "1", "offset", "0").getJSONObject("error").getInt("error_code"));
	}
}
