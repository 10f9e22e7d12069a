/*
 * Tests the photo screens and helpers under Robolectric against a local test backend whose only
 * post carries the picture sea.png. setUp starts the backend and copies a real PNG into its
 * uploads under that name. It also installs a handler that records crashes on any thread and signs
 * in user 1. tearDown stops the backend, clears the static feed activity and ImageCache state, and
 * fails if anything crashed. Most scenarios open an activity from an intent, trigger an action the
 * backend does not support, and wait for the error toast or the restored UI. The view tests build
 * ZoomableImageView and PhotoGalleryView on their own and send them touch events built by touch.
 */
package com.syvitix.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Photo viewer, photo lists and albums, photo comments, and the image file cache. */
@RunWith(RobolectricTestRunner.class)
public class PhotoJobsTest {
	/**
	 * There is one user and one post. The post's image name matches the file setUp copies into the
	 * backend's uploads.
	 */
	static final String DATA="{\"users\":[{\"id\":1,\"login\":\"ann\",\"password\":\"pw\",\"first_name\":\"Ann\",\"last_name\":\"Lee\"}],"
			+"\"posts\":[{\"id\":1,\"user_id\":1,\"text\":\"Sea\",\"image\":\"sea.png\",\"date\":\"2024-05-01 10:00:00\"}]}";
	Backend server;
	/**
	 * The handler installed in setUp sets this field, and tearDown fails the test if it is not
	 * null.
	 */
	Throwable crash;

	/** The device's media store, which the viewer's media scanner connects to. */
	public static class MediaStore extends ContentProvider{
		public boolean onCreate(){ return true; }
		/**
		 * Every method does nothing; the provider only has to exist under the media authority.
		 */
		public Cursor query(Uri u, String[] p, String s, String[] a, String o){ return null; }
		public String getType(Uri u){ return null; }
		public Uri insert(Uri u, ContentValues v){ return null; }
		public int delete(Uri u, String s, String[] a){ return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a){ return 0; }
	}

	@Before
	public void setUp() throws Exception{
		server=TestBackend.start(DATA);
		Files.copy(new File("stubs/backend/files/uploads/sunset.png").toPath(), new File(TestBackend.files, "uploads/sea.png").toPath());
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash=e);
		Connector.appContext=RuntimeEnvironment.getApplication();
		assertEquals(NCAuth.REAUTH_SUCCESS, NCAuth.doAuth("ann", "pw", null));
	}

	@After
	public void tearDown(){
		server.stop();
		// Static references would carry into the next test, so the feed activity and the
		// ImageCache fields are cleared after each one.
		Connector.newsfeedActivity=null;
		if(ImageCache.clearTimer!=null)
			ImageCache.clearTimer.cancel();
		ImageCache.cachedb=null;
		ImageCache.cacheDir=null;
		assertNull(crash);
	}

	static String toast(){
		return ShadowToast.getTextOfLatestToast();
	}

	static String str(int id){
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** The last activity the app started of this class (others, such as the welcome screen, are passed over). */
	static Intent started(Class<?> cls){
		// The whole queue is drained, and the last match wins.
		Intent i, found=null;
		while((i=shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity())!=null)
			if(i.getComponent()!=null && i.getComponent().getClassName().equals(cls.getName()))
				found=i;
		assertNotNull(cls.getSimpleName(), found);
		return found;
	}

	/** Photo 7 of user 1, the data's sea.png. */
	static Photo sea(){
		Photo p=new Photo();
		p.id=7;
		p.ownerID=1;
		// One URL serves as both the thumbnail and the full picture.
		p.thumbURL=p.fullURL="http://api.example:8080/dashboard/uploads/sea.png";
		return p;
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(Intent intent) throws Exception{
		// The activity class is loaded from the intent's component name, so any intent returned by
		// started can be opened this way.
		return (T)Robolectric.buildActivity((Class<T>)Class.forName(intent.getComponent().getClassName()), intent).setup().get();
	}

	@Test
	public void postPhotoOpensInViewerAndSaves() throws Exception{
		// The provider is registered under the authority media before the viewer's scanner needs
		// it.
		Robolectric.setupContentProvider(MediaStore.class, "media");
		TestBackend.allowActivityGroups();
		Robolectric.buildActivity(MainActivity.class).setup();
		NewsfeedActivity feed=Connector.newsfeedActivity;
		// View id 1 is the post's picture, which the feed adds once the post has loaded.
		TestBackend.waitFor(() -> feed.findViewById(1)!=null);
		feed.findViewById(1).performClick();
		Intent intent=started(PhotoViewerActivity.class);
		assertEquals("http://api.example:8080/dashboard/uploads/sea.png", intent.getStringExtra("photo"));
		PhotoViewerActivity viewer=open(intent);
		ImageView img=viewer.findViewById(R.id.photo_imgview);
		TestBackend.waitFor(() -> img.getVisibility()==View.VISIBLE && img.getDrawable()!=null);
		assertTrue(img instanceof ZoomableImageView);

		Menu menu=new RoboMenu(viewer);
		assertTrue(viewer.onCreateOptionsMenu(menu));
		viewer.onPrepareOptionsMenu(menu);
		// Delete is disabled for a photo opened from a post.
		assertFalse(menu.findItem(R.id.photo_delete).isEnabled());
		viewer.onOptionsItemSelected(menu.findItem(R.id.photo_save));
		TestBackend.waitFor(() -> str(R.string.photo_save_ok).equals(toast()));
		// The file is saved in a VK folder on external storage under its own name, and its bytes
		// must match the uploaded original.
		File saved=new File(Environment.getExternalStorageDirectory(), "VK/sea.png");
		assertArrayEquals(Files.readAllBytes(new File(TestBackend.files, "uploads/sea.png").toPath()), Files.readAllBytes(saved.toPath()));

		// Storage that cannot take the file: the toast says error.
		File vk=saved.getParentFile();
		saved.delete();
		vk.delete();
		// A plain file with the folder's name keeps the folder from being created, so the save has
		// to fail.
		vk.createNewFile();
		viewer.onOptionsItemSelected(menu.findItem(R.id.photo_save));
		TestBackend.waitFor(() -> str(R.string.error).equals(toast()));
	}

	@Test
	public void albumsAndAlbumPhotosShowTheirErrors() throws Exception{
		// Own albums: photos.getAlbums is unsupported, and so is creating one.
		PhotoAlbumsActivity albums=open(new Intent(RuntimeEnvironment.getApplication(), PhotoAlbumsActivity.class).putExtra("uid", 1).putExtra("username", "Ann"));
		TestBackend.waitFor(() -> str(R.string.err_text).equals(toast()));
		assertEquals(View.GONE, albums.progress.getVisibility());
		((ViewGroup)albums.findViewById(R.id.title_buttons_container_right)).getChildAt(0).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		android.app.Dialog progress=org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof android.app.ProgressDialog);
		TestBackend.waitFor(() -> !progress.isShowing());
		// No album came back, so the list is empty.
		assertEquals(0, albums.listview.getCount());

		// An album row opens its photos with these extras; photos.get is unsupported.
		ShadowToast.reset();
		PhotosListActivity list=open(new Intent(albums, PhotosListActivity.class).putExtra("aid", 5).putExtra("oid", 1).putExtra("album_title", "Trip"));
		TestBackend.waitFor(() -> str(R.string.err_text).equals(toast()));
		assertEquals("Trip", ((TextView)list.findViewById(R.id.title_text_view)).getText().toString());
		assertEquals(4, list.photosView.nColumns);
		// Deleting the album: photos.deleteAlbum is unsupported, so the screen stays.
		assertTrue(list.onCreateOptionsMenu(new RoboMenu(list)));
		list.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.album_delete));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestBackend.waitFor(() -> str(R.string.error).equals(toast()));
		// The failed delete leaves the screen open.
		assertFalse(list.isFinishing());
		// "+" picks a picture and hands it to the uploader for this album.
		((ViewGroup)list.findViewById(R.id.title_buttons_container_right)).getChildAt(0).performClick();
		Intent pick=shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		// The picked file does not need to exist; only its URI is handed on.
		shadowOf(list).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a.jpg")));
		Intent up=shadowOf(list).getNextStartedService();
		assertEquals(UploaderService.class.getName(), up.getComponent().getClassName());
		assertEquals(UploaderService.TYPE_ALBUM_PHOTO, up.getIntExtra("type", -1));
		// The album id reaches the uploader as the string 5 among the request parameters.
		assertEquals("5", ((java.util.HashMap<?, ?>)up.getSerializableExtra("req_params")).get("aid"));
		list.finish();
	}

	@Test
	public void photoCommentsLoadOwnerAndKeepTheBoxOnError() throws Exception{
		Photo p=sea();
		p.descr="Sea";
		// The list viewer, as PhotosListActivity opens it; its comments button opens the comments.
		PhotoViewerActivity viewer=open(new Intent(RuntimeEnvironment.getApplication(), PhotoViewerActivity.class).putExtra("photo", p.fullURL).putExtra("descr", p.descr)
				.putExtra("photo_list", new Photo[]{p}).putExtra("photo_index", 0));
		viewer.findViewById(R.id.photo_comments).performClick();
		PhotoCommentsActivity comments=open(started(PhotoCommentsActivity.class));
		TestBackend.waitFor(() -> "Ann Lee".equals(((TextView)comments.findViewById(R.id.wall_view_poster_name)).getText().toString()));
		assertEquals("Sea", ((TextView)comments.findViewById(R.id.wall_view_post)).getText().toString());
		EditText edit=comments.findViewById(R.id.wall_view_comment_edit);
		View send=comments.findViewById(R.id.wall_send_btn);
		edit.setText("a");
		// A one-character text keeps send disabled, while the four characters of Nice enable it.
		assertFalse(send.isEnabled());
		edit.setText("Nice");
		assertTrue(send.isEnabled());
		// photos.createComment is unsupported: the box comes back for another try.
		send.performClick();
		// The box is disabled while the comment is in flight.
		assertFalse(edit.isEnabled());
		TestBackend.waitFor(() -> edit.isEnabled());
		assertEquals(View.VISIBLE, send.getVisibility());
		// The typed text is kept so it can be sent again.
		assertEquals("Nice", edit.getText().toString());
	}

	@Test
	public void imageCacheServesFilesAndDropsTheLeastUsed() throws Exception{
		String a="http://api.example:8080/dashboard/uploads/sea.png", b="http://api.example:8080/dashboard/avatars/b.png";
		// Each fetched picture is stored in the cache directory under the md5 of its URL plus
		// .png.
		assertNotNull(ImageCache.get(a));
		assertNotNull(ImageCache.get(b));
		File fa=new File(RuntimeEnvironment.getApplication().getCacheDir(), APIRequest.md5(a)+".png"), fb=new File(fa.getParentFile(), APIRequest.md5(b)+".png");
		assertTrue(fa.exists() && fb.exists());
		// Without image loading only files already cached are served.
		ImageCache.remove(a);
		MainActivity.loadImages=false;
		try{
			assertNotNull(ImageCache.get(a));
			assertNull(ImageCache.get("http://api.example:8080/dashboard/uploads/none.png"));
		}finally{
			// Image loading is switched back on in finally, so a failed assert does not leave it
			// off for later tests.
			MainActivity.loadImages=true;
		}
		assertTrue(ImageCache.isInCache(b));
		assertFalse(ImageCache.isInCache("http://api.example:8080/dashboard/uploads/none.png"));
		// Over the size limit the least recently used files go first (run here, not on its timer).
		ImageCache.clearTimer.cancel();
		// Setting last_access to 1 makes a the least recently used entry.
		ImageCache.cachedb.execSQL("update `images` set `last_access`=1 where `filename`=?", new Object[]{fa.getName()});
		try(java.io.RandomAccessFile raf=new java.io.RandomAccessFile(fa, "rw")){
			// Growing a's file to MAX_CACHE_SIZE puts the total, with b included, over the limit.
			raf.setLength(ImageCache.MAX_CACHE_SIZE);
		}
		new ImageCache.ClearCacheTask().run();
		assertFalse(fa.exists());
		assertTrue(fb.exists());
		try(Cursor c=ImageCache.cachedb.rawQuery("select `filename` from `images`", null)){
			// Only b's row is left after a's file and row are deleted.
			assertEquals(1, c.getCount());
			c.moveToFirst();
			assertEquals(fb.getName(), c.getString(0));
		}
		// Over the limit with no row to go by, nothing is deleted and the task ends normally.
		ImageCache.cachedb.execSQL("delete from `images`");
		try(java.io.RandomAccessFile raf=new java.io.RandomAccessFile(fb, "rw")){
			// This leaves b alone one byte over the limit.
			raf.setLength(ImageCache.MAX_CACHE_SIZE+1);
		}
		new ImageCache.ClearCacheTask().run();
		assertTrue(fb.exists());
	}

	/** A touch event with one pointer per x, y pair. */
	static android.view.MotionEvent touch(int action, float... xy){
		// xy holds x and y pairs. n is the number of pointers, and they get ids 0 to n-1.
		int n=xy.length/2;
		android.view.MotionEvent.PointerProperties[] props=new android.view.MotionEvent.PointerProperties[n];
		android.view.MotionEvent.PointerCoords[] coords=new android.view.MotionEvent.PointerCoords[n];
		for(int i=0;i<n;i++){
			props[i]=new android.view.MotionEvent.PointerProperties();
			props[i].id=i;
			coords[i]=new android.view.MotionEvent.PointerCoords();
			coords[i].x=xy[2*i];
			coords[i].y=xy[2*i+1];
		}
		// Both times are 0, meta and button state 0, both precisions 1, and device, edge flags,
		// source and flags all 0.
		return android.view.MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	static void tap(View v, float x, float y){
		v.dispatchTouchEvent(touch(android.view.MotionEvent.ACTION_DOWN, x, y));
		v.dispatchTouchEvent(touch(android.view.MotionEvent.ACTION_UP, x, y));
	}

	@Test
	public void galleryTapsBesideOrBelowThePhotosOpenNone() throws Exception{
		java.util.List<Integer> clicks=new java.util.ArrayList<>();
		// The gallery is given an activity that is fully set up, so it has a real context.
		PhotoGalleryView gallery=new PhotoGalleryView(Robolectric.buildActivity(Activity.class).setup().get());
		gallery.setHost(new PhotoGalleryView.PhotoGalleryHost(){
			public android.graphics.Bitmap getThumbnail(int idx){ return null; }
			public int getCount(){ return 10; }
			public void onScrollStarted(){}
			public void onScrollEnded(int first){}
			public void onClick(int idx){ clicks.add(idx); }
		});
		// Four 120 px columns with a pixel to spare on each side; the 10 photos fill three rows.
		gallery.layout(0, 0, 482, 800);
		tap(gallery, 130, 250);
		tap(gallery, 481.5f, 10);
		tap(gallery, 10, 700);
		assertEquals(java.util.Arrays.asList(9), clicks);
	}

	/** A zoomable image filling a screen of its own, showing a blank picture of the given size fitted. */
	static ZoomableImageView zoomable(int w, int h){
		Activity a=Robolectric.buildActivity(Activity.class).setup().get();
		ZoomableImageView v=new ZoomableImageView(a);
		a.setContentView(v);
		android.util.DisplayMetrics dm=a.getResources().getDisplayMetrics();
		View root=a.getWindow().getDecorView();
		// Measuring and laying out the decor view at the screen's size gives the image view its
		// size before the bitmap is set, so the picture can be fitted.
		root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, dm.widthPixels, dm.heightPixels);
		v.setImageBitmap(android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888));
		return v;
	}

	static float[] shown(ImageView v){
		float[] f=new float[9];
		// These are the nine values of the image matrix that maps the picture onto the view.
		v.getImageMatrix().getValues(f);
		return f;
	}

	@Test
	public void zoomedImagePansAndPinchKeepsItsEdges() throws Exception{
		final int SX=android.graphics.Matrix.MSCALE_X, TX=android.graphics.Matrix.MTRANS_X, TY=android.graphics.Matrix.MTRANS_Y;
		// A tall picture zoomed in (a double tap) to fill the width, 3.2 times: a mostly vertical
		// drag pans it, and a mostly horizontal one slides the view towards the next photo.
		ZoomableImageView tall=zoomable(100, 400);
		tall.zoomIn();
		tall.dispatchTouchEvent(touch(android.view.MotionEvent.ACTION_DOWN, 160, 100));
		// A move of 3 px across and 100 down counts as vertical.
		tall.dispatchTouchEvent(touch(android.view.MotionEvent.ACTION_MOVE, 163, 200));
		float[] f=shown(tall);
		assertEquals(3.2f, f[SX], 0.001f);
		assertEquals(0, f[TX], 0.01f);
		// The zoomed picture is 1280 high and starts centred at height/2-640. The drag moved it
		// down by 100.
		assertEquals(tall.getHeight()/2-640+100, f[TY], 0.01f);
		// This move goes 103 px left and 5 down, so it counts as horizontal. vtx takes
		// 60-163=-103, and the picture's vertical offset does not change.
		tall.dispatchTouchEvent(touch(android.view.MotionEvent.ACTION_MOVE, 60, 205));
		assertEquals(-103f, (Float)org.robolectric.util.ReflectionHelpers.getField(tall, "vtx"), 0.01f);
		assertEquals(f[TY], shown(tall)[TY], 0.01f);

		// A wide picture at 1:1 pinched to a fifth about x=50: its right edge would end 48 px
		// short of the screen's, so it is pulled back to it.
		ZoomableImageView wide=zoomable(2000, 1000);
		wide.zoomIn();
		wide.dispatchTouchEvent(touch(android.view.MotionEvent.ACTION_DOWN, 0, 235));
		// The pointer index 1 is shifted into the action's pointer-index bits, so the second
		// finger comes down at x=100, 100 px from the first.
		wide.dispatchTouchEvent(touch(android.view.MotionEvent.ACTION_POINTER_DOWN | (1<<8), 0, 235, 100, 235));
		// The second finger lifts at x=20, so the fingers end 20 apart, a fifth of the 100 they
		// started with.
		wide.dispatchTouchEvent(touch(android.view.MotionEvent.ACTION_POINTER_UP | (1<<8), 0, 235, 20, 235));
		f=shown(wide);
		assertEquals(0.2f, f[SX], 0.001f);
		assertEquals(wide.getWidth(), f[TX]+2000*f[SX], 0.5f);
	}

	@Test
	public void hiddenTagsLetTapsThrough() throws Exception{
		ZoomableImageView v=zoomable(100, 400);
		int[] clicks={0};
		v.setOnClickListener(x -> clicks[0]++);
		// A tag over the picture's top half, and a tap inside it.
		PhotoTag tag=new PhotoTag();
		tag.id=1;
		tag.userName="Ann";
		tag.x2=100;
		tag.y2=50;
		v.setTags(new PhotoTag[]{tag});
		float[] f=shown(v);
		// The tap lands 50 px right of and 50 px below the picture's top-left corner on screen, as
		// read from the image matrix.
		float x=f[android.graphics.Matrix.MTRANS_X]+50, y=f[android.graphics.Matrix.MTRANS_Y]+50;
		v.setTagsVisible(true);
		tap(v, x, y);
		// A visible tag takes the tap, so the view's click listener does not run.
		assertEquals(0, clicks[0]);
		// With the controls hidden the tags are too, and the tap reaches the viewer.
		v.setTagsVisible(false);
		tap(v, x, y);
		assertEquals(1, clicks[0]);
	}

	@Test
	public void likeTheServerRefusesIsTakenBack() throws Exception{
		Photo p=sea();
		PhotoViewerActivity viewer=open(new Intent(RuntimeEnvironment.getApplication(), PhotoViewerActivity.class).putExtra("photo", p.fullURL)
				.putExtra("photo_list", new Photo[]{p}).putExtra("photo_index", 0));
		TextView likes=viewer.findViewById(R.id.photo_likes_n);
		// The count goes up at once; likes.add is unsupported, so it comes back down.
		viewer.findViewById(R.id.photo_likes).performClick();
		// The count rises to 1 before any answer arrives.
		assertEquals("1", likes.getText().toString());
		// The count's view is hidden once the refused like takes it back to zero.
		TestBackend.waitFor(() -> likes.getVisibility()==View.GONE);
		assertEquals("0", likes.getText().toString());
	}
}
