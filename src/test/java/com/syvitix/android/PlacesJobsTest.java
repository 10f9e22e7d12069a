/*
 * Drives the places screens under Robolectric against a local test backend, signed in as the one
 * seeded user. setUp signs in and records any crash from another thread. tearDown waits for the
 * screens' background threads and resets the static fields the screens share
 * (Connector.newsfeedActivity, PlacesActivity.lat and lon), so the next test starts from zero. It
 * then fails if any thread threw. The first test goes from the newsfeed's place button, through
 * the location request, to pins on the map and the place screen they open; the second sets the
 * position directly and walks the select, add and check-in forms.
 */
package com.syvitix.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.syvitix.backend.Backend;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Places near the device's location, checking in and adding a place. */
@RunWith(RobolectricTestRunner.class)
public class PlacesJobsTest {
	/**
	 * Handle from TestBackend.start; tearDown stops it after the screens' threads have had time to
	 * finish.
	 */
	Backend server;
	/**
	 * Written by the default uncaught-exception handler on any thread, so a crash away from the
	 * test thread still fails the test when tearDown asserts it is null.
	 */
	Throwable crash;
	Application app;

	@Before
	public void setUp() throws Exception{
		server=TestBackend.start("{\"users\":[{\"id\":1,\"login\":\"ann\",\"password\":\"pw\",\"first_name\":\"Ann\",\"last_name\":\"Lee\"}]}");
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash=e);
		app=RuntimeEnvironment.getApplication();
		// Connector takes its context from this static, so it is set before doAuth runs.
		Connector.appContext=app;
		// Each test starts signed in; if the seeded login is refused, the test stops here instead
		// of failing later on an unrelated screen.
		assertEquals(NCAuth.REAUTH_SUCCESS, NCAuth.doAuth("ann", "pw", null));
	}

	@After
	public void tearDown() throws Exception{
		// Lets the screens' own threads (the places calls, the static map) end first.
		Thread.sleep(500);
		// Runs what those threads posted back to the main thread while the server is still up.
		ShadowLooper.idleMainLooper();
		server.stop();
		// These statics outlive the activities and the test, so they are cleared here; the second
		// test writes lat and lon itself before opening the map.
		Connector.newsfeedActivity=null;
		PlacesActivity.lat=PlacesActivity.lon=0;
		assertNull(crash);
	}

	/**
	 * Sends a down and an up at the same point, 50 ms apart, straight to the view, which is the
	 * whole of a tap as a MapView overlay sees it.
	 */
	static void tap(View v, float x, float y){
		long t=SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t+50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void placeButtonLocatesAndPinsOpenThePlace() throws Exception{
		TestBackend.allowActivityGroups();
		Robolectric.buildActivity(MainActivity.class).setup();
		NewsfeedActivity feed=Connector.newsfeedActivity;
		View place=feed.findViewById(R.id.news_add_place);
		// With the location feature reported absent, a click gives only the error toast and starts
		// no wait.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, false);
		place.performClick();
		assertEquals(PhotoJobsTest.str(R.string.error), ShadowToast.getTextOfLatestToast());

		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
		ShadowLocationManager locations=shadowOf((LocationManager)feed.getSystemService(Context.LOCATION_SERVICE));
		// With the feature present and location enabled, the next click registers for updates and
		// shows a progress dialog.
		locations.setLocationEnabled(true);
		// Cancelling the wait stops the updates.
		place.performClick();
		ProgressDialog wait=(ProgressDialog)ShadowDialog.getLatestDialog();
		assertEquals(PhotoJobsTest.str(R.string.location_loading), shadowOf(wait).getMessage().toString());
		assertFalse(locations.getLocationUpdateListeners().isEmpty());
		wait.cancel();
		// The cancel handling runs through the main looper, so it is idled before checking that
		// the update listener is gone.
		ShadowLooper.idleMainLooper();
		assertTrue(locations.getLocationUpdateListeners().isEmpty());
		// The first fix opens the places map on it.
		place.performClick();
		Location fix=new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(55.75);
		fix.setLongitude(37.62);
		// One fix at 55.75, 37.62 is enough: the listener is removed, the dialog is dismissed, and
		// the started PlacesActivity sees lat 55.75.
		locations.simulateLocation(fix);
		ShadowLooper.idleMainLooper();
		assertTrue(locations.getLocationUpdateListeners().isEmpty());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		PlacesActivity map=PhotoJobsTest.open(PhotoJobsTest.started(PlacesActivity.class));
		assertEquals(55.75, PlacesActivity.lat, 0);
		MapView mv=map.findViewById(R.id.places_map);
		// places.getCheckins is unsupported, so only the own pin is there; then two check-ins as it would answer.
		assertEquals(1, mv.getOverlays().size());
		// The check-ins lie 0.001 and 0.002 degrees north of the centre, i.e. 1000 and 2000
		// microdegrees, which the taps below turn into 23 and 47 px; after loading, the overlay
		// count goes from 1 to 2.
		map.checkinsLoaded(new JSONArray("[2,{\"uid\":1,\"place_id\":9,\"date\":1714550000,\"latitude\":55.751,\"longitude\":37.62},"
				+"{\"uid\":1,\"place_id\":12,\"date\":1714560000,\"latitude\":55.752,\"longitude\":37.62,\"text\":\"Hi\"}]"));
		assertEquals(2, mv.getOverlays().size());
		// The second pin stands 2000 microdegrees (about 47 px at zoom 15) above the centre.
		tap(mv, mv.getWidth()/2, mv.getHeight()/2-47-8);
		Intent view=PhotoJobsTest.started(PlaceViewActivity.class);
		// These extras come from the second check-in: place_id 12, uid 1 as user_id, and its date
		// as time.
		assertEquals(12, view.getIntExtra("place_id", 0));
		assertEquals(1, view.getIntExtra("user_id", 0));
		assertEquals(1714560000, view.getIntExtra("time", 0));
		// The first check-in's pin, 1000 microdegrees up, opens its place too; the own pin opens nothing.
		tap(mv, mv.getWidth()/2, mv.getHeight()/2-23-8);
		assertEquals(9, PhotoJobsTest.started(PlaceViewActivity.class).getIntExtra("place_id", 0));
		// At the centre only the own pin is hit, and the empty queue shows that nothing was
		// started.
		tap(mv, mv.getWidth()/2, mv.getHeight()/2-8);
		assertNull(shadowOf(app).getNextStartedActivity());
		// Its info (execute with places.getById) is unsupported: the place stays hidden.
		PlaceViewActivity pv=PhotoJobsTest.open(view);
		// The place request runs on its own thread; the sleep lets it finish, and idling delivers
		// its result before visibility is checked.
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, pv.findViewById(R.id.place_view_root).getVisibility());
	}

	@Test
	public void checkInSearchAddPlaceAndCheckInOnce() throws Exception{
		// Writing the static position directly skips the location step of the first test; tearDown
		// sets it back to 0.
		PlacesActivity.lat=55.75;
		PlacesActivity.lon=37.62;
		PlacesActivity map=PhotoJobsTest.open(new Intent(app, PlacesActivity.class));
		ShareJobsTest.titleButton(map, R.id.title_buttons_container_right).performClick();
		ShadowActivity.IntentForResult sel=shadowOf(map).getNextStartedActivityForResult();
		// The picker is started for a result with request code 100, the code the map screen uses
		// for it.
		assertEquals(100, sel.requestCode);
		// places.search is unsupported: the error text, and the way to add a place below it.
		PlaceSelectActivity select=PhotoJobsTest.open(sel.intent);
		// The add button is attached only once the search has failed, so a non-null parent shows
		// that the request is over.
		TestBackend.waitFor(() -> select.addPlaceBtn.getParent()!=null);
		// After the failure, the first child of the list holds this literal error text.
		assertEquals("Ошибка при загрузке данных.", ((TextView)select.layout.getChildAt(0)).getText().toString());
		select.addPlaceBtn.performClick();
		ShadowActivity.IntentForResult add=shadowOf(select).getNextStartedActivityForResult();
		// The longitude extra is the 37.62 written into PlacesActivity.lon above, carried through
		// the select screen.
		assertEquals(37.62, add.intent.getDoubleExtra("longitude", 0), 0);

		// The add button needs a name and a type.
		PlaceAddActivity form=PhotoJobsTest.open(add.intent);
		View btn=form.findViewById(R.id.places_add_button);
		EditText name=form.findViewById(R.id.places_add_title);
		name.setText("Office");
		// A name alone leaves the button disabled; choosing item 1 of the type dialog enables it
		// and shows place_titles[1] with the p_work_up icon, and clearing the name disables it
		// again, so both are required.
		assertFalse(btn.isEnabled());
		form.findViewById(R.id.add_place_sel_type).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertTrue(btn.isEnabled());
		assertEquals(app.getResources().getStringArray(R.array.place_titles)[1], ((TextView)form.findViewById(R.id.add_place_type_name)).getText().toString());
		assertEquals(R.drawable.p_work_up, shadowOf(((ImageView)form.findViewById(R.id.add_place_icon)).getDrawable()).getCreatedFromResId());
		name.setText("");
		assertFalse(btn.isEnabled());
		name.setText("Office");
		// places.add is unsupported: the button comes back.
		btn.performClick();
		// The click hides the button while the request runs; the failure brings it back VISIBLE
		// and sets the progress indicator to GONE.
		assertEquals(View.INVISIBLE, btn.getVisibility());
		TestBackend.waitFor(() -> btn.getVisibility()==View.VISIBLE);
		assertEquals(View.GONE, form.findViewById(R.id.places_add_progr).getVisibility());

		// A listed place, as a search row would open it: one check-in, then the form stays locked.
		PlaceCheckinActivity checkin=PhotoJobsTest.open(new Intent(select, PlaceCheckinActivity.class).putExtra("place_title", "Office").putExtra("place_address", "Main st")
				.putExtra("place_type", 2).putExtra("place_id", 12).putExtra("place_latitude", 55.75).putExtra("place_longitude", 37.62));
		assertEquals("Office", ((TextView)checkin.findViewById(R.id.place_checkin_title)).getText().toString());
		View go=checkin.findViewById(R.id.place_checkin_button);
		go.performClick();
		// After one click, the button and the comment field both stay disabled, so this screen
		// cannot send a second check-in.
		assertFalse(go.isEnabled());
		assertFalse(checkin.findViewById(R.id.place_checkin_comment).isEnabled());
	}
}
