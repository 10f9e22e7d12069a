/*
 * Exercises MainActivity and the screens it links. These are sign-in with its failure dialogs,
 * restoring a stored session, the four tabs and their badges, settings applied on resume, the
 * about dialog and exit, the player strip's tap handling in DragContainer, and the crash screen.
 * Each test gets a fresh backend from DATA and resets Connector's static sign-in state, since that
 * state outlives one test. Where the app calls System.exit, NoExit is installed as the security
 * manager so the test survives and can read the exit status. It is removed in a finally block, so
 * later tests run without it.
 */
package com.syvitix.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Process;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/** Sign in, the main window, settings, about/exit and the crash screen, as MainActivity joins them. */
@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {
	/**
	 * Single quotes become double quotes to form the JSON; demo has friends Anna Zeta and Boris
	 * Alpha and one unread message from Anna.
	 */
	static final String DATA=("{'users':[{'id':1,'login':'demo','password':'pw1','first_name':'Demo','last_name':'User','avatar':'d.png'},"
			+"{'id':2,'login':'anna','password':'pw2','first_name':'Anna','last_name':'Zeta'},{'id':3,'login':'boris','password':'pw3','first_name':'Boris','last_name':'Alpha'}],"
			+"'friendships':[[1,2],[1,3]],'messages':[{'id':1,'from':2,'to':1,'text':'hi','date':'2024-03-05 10:00:00','read':false}]}").replace('\'', '"');

	Backend server;
	Application app;

	/** Stands in for System.exit: records the status and holds the calling thread. */
	static class NoExit extends SecurityManager{
		/**
		 * Exit statuses seen so far; a Vector, since the exiting thread writes it while the test
		 * thread polls it.
		 */
		final List<Integer> codes=new Vector<Integer>();
		/**
		 * Every other permission check passes, so only exit is affected.
		 */
		@Override public void checkPermission(Permission p){}
		@Override public void checkPermission(Permission p, Object ctx){}
		@Override public void checkExit(int status){
			codes.add(status);
			// Parks the exiting thread for good, ignoring interrupts, so System.exit never goes on
			// to stop the JVM.
			while(true) try{ Thread.sleep(60000); }catch(InterruptedException x){}
		}
	}

	@Before
	public void setUp() throws Exception{
		server=TestBackend.start(DATA);
		TestBackend.allowActivityGroups();
		app=RuntimeEnvironment.getApplication();
		// Connector's fields are static and survive between tests; left uncleared, the wait for
		// two friends would pass before anything loaded.
		Connector.inited=false;
		Connector.friends.clear();
	}

	@After
	public void tearDown(){
		server.stop();
	}

	ActivityController<MainActivity> signedIn() throws Exception{
		// A stored login and session in the preferences, which MainActivity takes up to skip the
		// sign-in screen.
		app.getSharedPreferences((String)null, 0).edit().putString("login", "demo").putString("pass", "pw1").putInt("uid", 1)
			.putString("sid", "nc").putString("secret", "nc").commit();
		ActivityController<MainActivity> mc=Robolectric.buildActivity(MainActivity.class).setup();
		// Two friends, Anna and Boris, mean the start-up load has finished.
		TestBackend.waitFor(() -> Connector.friends.size()==2);
		return mc;
	}

	/** The next activity the app started of that class, or null. */
	Intent started(Class<?> cls){
		Intent i;
		// Drains the started-activity queue and discards other classes on the way, so a later call
		// sees only what is left.
		while((i=shadowOf(app).getNextStartedActivity())!=null)
			if(i.getComponent().getClassName().equals(cls.getName()))
				return i;
		return null;
	}

	/** Logs in on the sign-in screen; the error dialog's text, or null when none came. */
	String logIn(AuthActivity a, String login, String pass) throws Exception{
		((EditText)a.findViewById(R.id.auth_login)).setText(login);
		((EditText)a.findViewById(R.id.auth_pass)).setText(pass);
		a.findViewById(R.id.auth_btn).performClick();
		// The button comes back on after a failed try; a success finishes the activity instead.
		TestBackend.waitFor(() -> a.isFinishing() || a.findViewById(R.id.auth_btn).isEnabled());
		AlertDialog d=ShadowAlertDialog.getLatestAlertDialog();
		// A dismissed or absent dialog counts as no error.
		if(d==null || !d.isShowing())
			return null;
		d.dismiss();
		return shadowOf(d).getMessage().toString();
	}

	Menu menu(MainActivity main){
		// A RoboMenu filled by the activity's own onCreateOptionsMenu, so items can be found by
		// id.
		Menu m=new RoboMenu(main);
		main.onCreateOptionsMenu(m);
		return m;
	}

	@Test
	public void signIn() throws Exception{
		// No stored session: the sign-in screen; leaving it ends the app.
		MainActivity main=Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowActivity.IntentForResult auth=shadowOf(main).getNextStartedActivityForResult();
		assertEquals(AuthActivity.class.getName(), auth.intent.getComponent().getClassName());
		NoExit guard=new NoExit();
		System.setSecurityManager(guard);
		try{
			// Cancelling sign-in ends the app with status 0, which NoExit records from the exiting
			// thread.
			shadowOf(main).receiveResult(auth.intent, Activity.RESULT_CANCELED, null);
			TestBackend.waitFor(() -> guard.codes.contains(0));
		}finally{
			System.setSecurityManager(null);
		}
		assertTrue(main.isFinishing());

		// Reset, so a new MainActivity starts from scratch and asks for sign-in again.
		Connector.inited=false;
		main=Robolectric.buildActivity(MainActivity.class).setup().get();
		auth=shadowOf(main).getNextStartedActivityForResult();
		AuthActivity a=Robolectric.buildActivity(AuthActivity.class, auth.intent).setup().get();
		assertEquals(a.getString(R.string.auth_error), logIn(a, "demo", "wrong"));
		// With the backend down, the correct password gives the network error instead, and the
		// screen stays open for another try.
		server.stop();
		assertEquals(a.getString(R.string.auth_error_network), logIn(a, "demo", "pw1"));
		assertFalse(a.isFinishing());
		server=TestBackend.start(DATA);
		assertNull(logIn(a, "demo", "pw1"));
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// A successful sign-in stores a token.
		assertNotNull(app.getSharedPreferences((String)null, 0).getString("token", null));
		shadowOf(main).receiveResult(auth.intent, Activity.RESULT_OK, null);
		TestBackend.waitFor(() -> Connector.friends.size()==2);
		assertEquals("Demo User", Connector.myName);
		assertEquals(View.VISIBLE, main.tabbar.getTabsView().getVisibility());
		// The welcome pages follow the first sign-in.
		Intent welcome=started(WelcomeActivity.class);
		assertNotNull(welcome);
		Robolectric.buildActivity(WelcomeActivity.class, welcome).setup();

		// The stored session comes back without the sign-in screen, and the welcome pages stay shown once.
		Connector.inited=false;
		Connector.friends.clear();
		Connector.myName=null;
		// No activity has Void's name, so this empties the started queue before the second start.
		started(Void.class);
		Robolectric.buildActivity(MainActivity.class).setup();
		TestBackend.waitFor(() -> Connector.friends.size()==2 && "Demo User".equals(Connector.myName));
		// Nothing started this time may be the sign-in or the welcome screen.
		for(Intent i; (i=shadowOf(app).getNextStartedActivity())!=null;)
			assertFalse(i.getComponent().getClassName().matches(".*(Auth|Welcome)Activity"));
	}

	@Test
	public void mainWindow() throws Exception{
		MainActivity main=signedIn().get();
		Vector<?> tabs=ReflectionHelpers.getField(main.tabbar, "tabs");
		int[] titles={R.string.tab_news, R.string.tab_profile, R.string.tab_messages, R.string.tab_friends};
		Class<?>[] acts={NewsfeedActivity.class, WallActivity.class, DialogsActivity.class, FriendsActivity.class};
		assertEquals(4, tabs.size());
		for(int i=0;i<4;i++){
			assertEquals(main.getString(titles[i]), ReflectionHelpers.getField(tabs.get(i), "title"));
			assertEquals(acts[i], ReflectionHelpers.getField(tabs.get(i), "contentActivity"));
		}
		assertEquals("Demo User", Connector.myName);
		assertEquals(NCNet.HOST_HTTP+"/dashboard/avatars/d.png", Connector.myPhoto100);
		assertEquals(1, DialogsActivity.dialogs.size());
		DialogsActivity.DialogEntry e=DialogsActivity.dialogs.get(0);
		assertEquals("Anna Zeta", e.profile.fullName);
		assertEquals("hi", e.lastMessage);
		assertFalse(e.readState);
		// Badges: the count up to 9999, thousands with K above, none at 0.
		main.setTabBadge(2, 12345);
		main.setTabBadge(3, 9999);
		assertEquals("12K", ReflectionHelpers.getField(tabs.get(2), "badge"));
		assertEquals("9999", ReflectionHelpers.getField(tabs.get(3), "badge"));
		main.setTabBadge(2, 0);
		assertNull(ReflectionHelpers.getField(tabs.get(2), "badge"));
	}

	@Test
	public void settings() throws Exception{
		ActivityController<MainActivity> mc=signedIn();
		MainActivity main=mc.get();
		main.onOptionsItemSelected(menu(main).findItem(R.id.main_menu_settings));
		ShadowActivity.IntentForResult req=shadowOf(main).getNextStartedActivityForResult();
		assertEquals(103, req.requestCode);
		SettingsActivity s=Robolectric.buildActivity(SettingsActivity.class, req.intent).setup().get();
		((ListPreference)s.findPreference("friendsOrder")).setValue("lastname");
		((ListPreference)s.findPreference("updateInterval")).setValue("900000");
		((CheckBoxPreference)s.findPreference("loadImages")).setChecked(false);
		s.finish();
		// Finishing settings changes nothing yet: Anna still leads.
		assertEquals("Anna", Connector.friends.get(0).firstName);
		// Pause and resume make MainActivity read the new settings and sort again, after which
		// Boris Alpha leads by last name.
		mc.pause().resume();
		assertEquals(MainActivity.FS_LASTNAME, MainActivity.friendListSort);
		assertEquals(900000, MainActivity.updateInterval);
		assertFalse(MainActivity.loadImages);
		TestBackend.waitFor(() -> "Alpha".equals(Connector.friends.get(0).lastName));
		// Restored because the flag is static and would carry over to later tests.
		MainActivity.loadImages=true;
	}

	@Test
	public void aboutAndExit() throws Exception{
		MainActivity main=signedIn().get();
		main.onOptionsItemSelected(menu(main).findItem(R.id.main_menu_about));
		AlertDialog d=ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.menu_about), shadowOf(d).getTitle().toString());
		assertTrue(shadowOf(d).getMessage().toString().contains("Версия 1.0"));
		NoExit guard=new NoExit();
		System.setSecurityManager(guard);
		try{
			main.onOptionsItemSelected(menu(main).findItem(R.id.main_menu_exit));
			// Exit stops the long-poll service, finishes the activity and exits with status 0.
			assertEquals(LongPollService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
			assertTrue(main.isFinishing());
			TestBackend.waitFor(() -> guard.codes.contains(0));
		}finally{
			System.setSecurityManager(null);
		}
	}

	static boolean touch(View v, int action, float x){
		long t=SystemClock.uptimeMillis();
		// An event at the given x and at y 10, starting now, sent straight to onTouchEvent; the
		// return value says whether the view took the touch.
		return v.onTouchEvent(MotionEvent.obtain(t, t, action, x, 10, 0));
	}

	@Test
	public void playerStripTap() throws Exception{
		DragContainer strip=new DragContainer(Robolectric.buildActivity(Activity.class).setup().get());
		List<String> calls=new Vector<String>();
		// Records each listener call; getX reports 480, the strip's full width.
		strip.l=new DragContainer.OnDragListener(){
			public int getX(){ return 480; }
			public void setX(int x){ calls.add("setX"); }
			public void onStartDrag(){ calls.add("start"); }
			public void openActivity(boolean click){ calls.add("open "+click); }
		};
		// Laid out 480 wide, so x 475 falls near its right end: a down there is taken, and with
		// the up it yields start and then open true.
		strip.layout(0, 0, 480, 50);
		// A tap on the button opens the player; a later touch beside it is no drag.
		assertTrue(touch(strip, MotionEvent.ACTION_DOWN, 475));
		touch(strip, MotionEvent.ACTION_UP, 475);
		// A down at x 100 is refused, so the move after it adds no listener call.
		assertFalse(touch(strip, MotionEvent.ACTION_DOWN, 100));
		touch(strip, MotionEvent.ACTION_MOVE, 150);
		assertEquals(Arrays.asList("start", "open true"), calls);
	}

	@Test
	public void crashScreen() throws Exception{
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
		NoExit guard=new NoExit();
		System.setSecurityManager(guard);
		try{
			// An uncaught exception on a named thread reaches CrashHandler, which exits with
			// status 10 and kills the process.
			new Thread(() -> { throw new IllegalStateException("crash on purpose"); }, "crashing-worker").start();
			TestBackend.waitFor(() -> guard.codes.contains(10));
		}finally{
			System.setSecurityManager(null);
		}
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		Intent i=started(CrashActivity.class);
		// The crash screen gets the trace as an extra, and the trace names the thread that threw.
		assertTrue(i.getStringExtra("trace").contains("crashing-worker"));
		CrashActivity c=Robolectric.buildActivity(CrashActivity.class, i).setup().get();
		// The trace text sits in the first child of the first child of the content view.
		TextView t=(TextView)((ViewGroup)((ViewGroup)c.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		assertTrue(t.getText().toString().contains("IllegalStateException: crash on purpose"));
	}
}
