/*
 * Exercises the share targets and the uploader under Robolectric against a local test backend. A
 * fake provider registered under the authority shared decides the MIME type of each content URI.
 * SendActivity is built from ACTION_SEND intents made by share, and the tests then read what it
 * caused from the shadow application's queues of started activities and services, from toasts and
 * from notifications. The last test runs UploaderService by hand with the queued intent to reach
 * its failure notifications and the retry paths for uploads and failed posts. tearDown fails on
 * any crash recorded from another thread.
 */
package com.syvitix.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.syvitix.backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

/** Sharing into the app, sharing to an album and the upload queue. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {
	/**
	 * One user, whose login and password setUp passes to doAuth.
	 */
	static final String DATA="{\"users\":[{\"id\":1,\"login\":\"ann\",\"password\":\"pw\",\"first_name\":\"Ann\",\"last_name\":\"Lee\"}]}";
	Backend server;
	/**
	 * Written by the default uncaught-exception handler, so a crash on a background thread fails
	 * the test in tearDown.
	 */
	Throwable crash;
	Application app;

	/** Another app's files, shared by content URI; the type comes from the last path segment. */
	public static class Shared extends ContentProvider{
		public boolean onCreate(){ return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o){ return null; }
		public String getType(Uri u){
			// A segment other than img, song or clip gets a type that SendActivity turns away
			// without a word, which the pdf content case below relies on.
			switch(u.getLastPathSegment()){
			case "img": return "image/jpeg";
			case "song": return "audio/mpeg";
			case "clip": return "video/mp4";
			default: return "application/x-odd";
			}
		}
		public Uri insert(Uri u, ContentValues v){ return null; }
		public int delete(Uri u, String s, String[] a){ return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a){ return 0; }
	}

	@Before
	public void setUp() throws Exception{
		server=TestBackend.start(DATA);
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash=e);
		app=RuntimeEnvironment.getApplication();
		Connector.appContext=app;
		assertEquals(NCAuth.REAUTH_SUCCESS, NCAuth.doAuth("ann", "pw", null));
		Robolectric.setupContentProvider(Shared.class, "shared");
	}

	@After
	public void tearDown(){
		server.stop();
		assertNull(crash);
	}

	static View titleButton(Activity a, int container){
		// The first child of a title bar container is its button; PlacesJobsTest calls this too.
		return ((ViewGroup)a.findViewById(container)).getChildAt(0);
	}

	static Intent share(String type, Uri stream){
		// EXTRA_STREAM is left out when stream is null, so the share-with-nothing case can be
		// built.
		Intent i=new Intent(Intent.ACTION_SEND).setType(type);
		if(stream!=null)
			i.putExtra(Intent.EXTRA_STREAM, stream);
		return i;
	}

	SendActivity send(Intent i){
		// Resetting toasts first means the latest toast afterwards can come only from this launch;
		// setup takes the activity through create, start and resume.
		ShadowToast.reset();
		return Robolectric.buildActivity(SendActivity.class, i).setup().get();
	}

	boolean handles(Intent i, Class<?> cls){
		// Asks the package manager which activities match the intent with MATCH_DEFAULT_ONLY, so
		// only filters that carry the DEFAULT category count.
		for(android.content.pm.ResolveInfo r:app.getPackageManager().queryIntentActivities(i, android.content.pm.PackageManager.MATCH_DEFAULT_ONLY))
			if(r.activityInfo.name.equals(cls.getName()))
				return true;
		return false;
	}

	Intent nextActivity(){
		// Each call removes the intent it returns, so a later null proves nothing else was
		// started.
		return shadowOf(app).getNextStartedActivity();
	}

	Intent nextService(){
		return shadowOf(app).getNextStartedService();
	}

	Notification notification(int id){
		return shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	@Test
	public void sharedTextAndPictureBecomeAPost() throws Exception{
		send(share("text/plain", null).putExtra(Intent.EXTRA_TEXT, "Hello from share"));
		NewPostActivity post=PhotoJobsTest.open(nextActivity());
		assertEquals("Hello from share", ((EditText)post.findViewById(R.id.status_text_edit)).getText().toString());
		titleButton(post, R.id.title_buttons_container_right).performClick();
		// Posting runs away from the main thread, so the test waits for the success toast.
		TestBackend.waitFor(() -> PhotoJobsTest.str(R.string.update_ok).equals(ShadowToast.getTextOfLatestToast()));

		Uri img=Uri.parse("content://shared/img");
		send(share("image/jpeg", img).putExtra(Intent.EXTRA_TEXT, "Look"));
		post=PhotoJobsTest.open(nextActivity());
		assertEquals(View.VISIBLE, post.findViewById(R.id.update_attach_container).getVisibility());
		// The content URI reaches the post screen unchanged as photo, and the text extra fills the
		// edit field.
		assertEquals(img, post.photo);
		assertEquals("Look", ((EditText)post.findViewById(R.id.status_text_edit)).getText().toString());
	}

	@Test
	public void sendActivityRoutesByTypeAndScheme() throws Exception{
		// The manifest offers it for every kind it routes, and several pictures to the album screen.
		for(String type:new String[]{"text/plain", "image/jpeg", "audio/mpeg", "video/mp4", "application/pdf"})
			assertTrue(type, handles(share(type, null), SendActivity.class));
		assertTrue(handles(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png"), SendToAlbumActivity.class));

		// Content streams go by the provider's type.
		assertTrue(send(share("image/jpeg", Uri.parse("content://shared/img"))).isFinishing());
		assertEquals(Uri.parse("content://shared/img"), nextActivity().getParcelableExtra("photoURI"));
		send(share("audio/mpeg", Uri.parse("content://shared/song")));
		Intent up=nextService();
		assertEquals(UploaderService.TYPE_AUDIO, up.getIntExtra("type", -1));
		assertEquals("content://shared/song", up.getStringExtra("file"));
		// Video is the case that asks first: the activity stays open until the positive button,
		// then the service gets TYPE_VIDEO with name and description in req_params, and the
		// activity finishes.
		SendActivity video=send(share("video/mp4", Uri.parse("content://shared/clip")));
		assertFalse(video.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		up=nextService();
		assertEquals(UploaderService.TYPE_VIDEO, up.getIntExtra("type", -1));
		assertTrue(((HashMap<?, ?>)up.getSerializableExtra("req_params")).keySet().containsAll(java.util.Arrays.asList("name", "description")));
		assertTrue(video.isFinishing());
		// The intent says application/pdf, but the provider answers application/x-odd for odd, and
		// SendActivity just finishes: nothing started and no toast, so content routing follows the
		// provider's type, not the intent's.
		assertTrue(send(share("application/pdf", Uri.parse("content://shared/odd"))).isFinishing());
		assertNull(nextActivity());
		assertNull(nextService());
		assertNull(ShadowToast.getLatestToast());

		// File streams go by extension; pictures and mp3 before the document list.
		send(share("image/jpeg", Uri.parse("file:///sdcard/Pics/A.JPG")));
		assertEquals(NewPostActivity.class.getName(), nextActivity().getComponent().getClassName());
		send(share("audio/mpeg", Uri.parse("file:///sdcard/a.mp3")));
		assertEquals(UploaderService.TYPE_AUDIO, nextService().getIntExtra("type", -1));
		send(share("application/pdf", Uri.parse("file:///sdcard/b.pdf")));
		assertEquals(UploaderService.TYPE_DOCUMENT, nextService().getIntExtra("type", -1));

		// What it cannot take: unknown extension, the app's own files, another scheme, nothing at all.
		Uri[] refused={Uri.parse("file:///sdcard/c.xyz"), Uri.fromFile(new File(app.getApplicationInfo().dataDir, "shared_prefs/x.pdf")), Uri.parse("http://example.com/d.jpg"), null};
		for(Uri u:refused){
			send(share("application/octet-stream", u));
			// The URI as text names the failing case in the assertion message; for the null case
			// it reads null.
			assertEquals(String.valueOf(u), PhotoJobsTest.str(R.string.share_unsupported), ShadowToast.getTextOfLatestToast());
		}
		assertNull(nextActivity());
		assertNull(nextService());

		// A link with its page title.
		send(share("text/plain", null).putExtra(Intent.EXTRA_TEXT, "http://example.com/").putExtra(Intent.EXTRA_SUBJECT, "Example"));
		Intent text=nextActivity();
		assertEquals("http://example.com/", text.getStringExtra("text"));
		assertEquals("Example", text.getStringExtra("link_title"));
	}

	@Test
	public void sharingToAnAlbumFailsOnTheAlbumList() throws Exception{
		Activity pick=Robolectric.buildActivity(SendToAlbumActivity.class, share("image/png", Uri.parse("content://shared/img"))).setup().get();
		// Fetching the album list fails here, so the activity finishes by itself and shows
		// err_text.
		TestBackend.waitFor(() -> pick.isFinishing());
		assertEquals(PhotoJobsTest.str(R.string.err_text), ShadowToast.getTextOfLatestToast());

		// The caption screen, as SendToAlbumActivity opens it for one picture.
		File png=new File(app.getCacheDir(), "a.png");
		// Files.copy throws if a.png already exists in the cache directory.
		Files.copy(new File("stubs/backend/files/uploads/sunset.png").toPath(), png.toPath());
		HashMap<String, String> req=new HashMap<String, String>();
		req.put("aid", "3");
		SendSinglePhotoActivity single=PhotoJobsTest.open(new Intent(app, SendSinglePhotoActivity.class).putExtra("file", Uri.fromFile(png)).putExtra("req_params", req).putExtra("info", "Trip"));
		// The picture is loaded away from the main thread; waiting for a drawable means loading is
		// done before the caption is typed.
		TestBackend.waitFor(() -> ((ImageView)single.findViewById(R.id.photo_image)).getDrawable()!=null);
		((EditText)single.findViewById(R.id.photo_descr)).setText("Sunset");
		titleButton(single, R.id.title_buttons_container_right).performClick();
		// The caption goes into req_params under text, next to the caller's aid, and info passes
		// through unchanged.
		Intent up=nextService();
		assertEquals(UploaderService.TYPE_ALBUM_PHOTO, up.getIntExtra("type", -1));
		assertEquals("Sunset", ((HashMap<?, ?>)up.getSerializableExtra("req_params")).get("text"));
		assertEquals("Trip", up.getStringExtra("info"));
		assertTrue(single.isFinishing());
	}

	@Test
	public void uploadsFailWithARetryableNotification() throws Exception{
		send(share("application/pdf", Uri.parse("file:///sdcard/b.pdf")));
		// Delivers the intent that SendActivity queued, with start id 1, to a service built by
		// hand.
		ServiceController<UploaderService> sc=Robolectric.buildService(UploaderService.class, nextService()).create().startCommand(0, 1);
		assertEquals(PhotoJobsTest.str(R.string.upload_started), ShadowToast.getTextOfLatestToast());
		// The upload runs in the background, and stopSelf marks its end.
		TestBackend.waitFor(() -> shadowOf(sc.get()).isStoppedBySelf());
		// After the failure, 323 is absent and 325 carries the failure ticker.
		assertNull(notification(323));
		Notification failed=notification(325);
		assertEquals(PhotoJobsTest.str(R.string.uploading_photo_err), failed.tickerText);
		// A tap on it starts the (stopped) service again with RETRY, and the task fails again.
		Intent retry=shadowOf(failed.contentIntent).getSavedIntent();
		assertEquals("RETRY", retry.getAction());
		// The old instance is destroyed so the retry runs in a fresh service, as when a stopped
		// service is started from the notification, this time with start id 2.
		sc.destroy();
		ServiceController<UploaderService> again=Robolectric.buildService(UploaderService.class, retry).create().startCommand(0, 2);
		TestBackend.waitFor(() -> shadowOf(again.get()).isStoppedBySelf() && notification(325)!=null);

		// A text post that fails is offered again from notification 200.
		int idx=Connector.maxErrIdx+1;
		NewPostActivity post=PhotoJobsTest.open(new Intent(app, NewPostActivity.class).putExtra("text", "  "));
		titleButton(post, R.id.title_buttons_container_right).performClick();
		TestBackend.waitFor(() -> Connector.errPosts.containsKey(idx));
		Intent err=shadowOf(notification(200).contentIntent).getSavedIntent();
		assertEquals(idx, err.getIntExtra("idx", 0));
		Robolectric.buildActivity(UploadErrorActivity.class, err).setup();
		// Positive sends the post again; it fails again and is stored under idx+1 while idx is
		// removed, and notification 200 now points at the new entry.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestBackend.waitFor(() -> Connector.errPosts.containsKey(idx+1));
		assertFalse(Connector.errPosts.containsKey(idx));
		err=shadowOf(notification(200).contentIntent).getSavedIntent();
		Robolectric.buildActivity(UploadErrorActivity.class, err).setup();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// After Negative and an idle main looper, errPosts must be empty and notification 200
		// cancelled.
		ShadowLooper.idleMainLooper();
		assertTrue(Connector.errPosts.isEmpty());
		assertNull(notification(200));
	}
}
