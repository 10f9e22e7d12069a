/*
 * Shows the photo thumbnails of one album, or of a user's photos when aid is 0, and lets the user
 * add photos and edit or delete the album when oid equals Connector.uid. onCreate builds the view
 * tree and calls loadList, which fetches photo records into list. loadPhotos then downloads
 * thumbnails on a background thread into bitmapsCache, and PhotoGalleryView reads them back
 * through getThumbnail. Scroll callbacks move the loading window, evict far-away bitmaps and
 * cancel stale downloads through loadNumber. finish reports the outcome to the caller as a result
 * code with aid and the photo count.
 */
package com.syvitix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhotosListActivity extends CustomTitleActivity implements PhotoGalleryView.PhotoGalleryHost{
	/**
	 * Starts empty so getCount is 0 until loadList succeeds; every change assigns a new array
	 * instead of changing the old one, so a running download loop keeps a consistent array.
	 */
	Photo[] list=new Photo[]{};
	ProgressBar progress;
	/**
	 * Synchronized because loadPhotos threads write while the UI thread reads and evicts;
	 * iterating its key set still needs the explicit lock taken in onScrollEnded.
	 */
	Map<String, Bitmap> bitmapsCache=Collections.synchronizedMap(new HashMap<String, Bitmap>());
	PhotoGalleryView photosView;
	TextView noPhotosText;
	int aid, oid;
	/**
	 * Index of the first thumbnail on screen; downloads cover this index up to two screens ahead.
	 */
	int firstVisiblePhoto=0;
	/**
	 * loadPhotos and onScrollStarted each move this on, so a running loadPhotos loop stops after
	 * its current download.
	 */
	volatile int loadNumber=0;
	
	/**
	 * Result codes a caller receives: 3 after a successful delete, 4 after an edit (see finish).
	 */
	public static final int RESULT_ALBUM_DELETED=3;
	public static final int RESULT_ALBUM_EDITED=4;
	
	private static final int REQUEST_GALLERY=0x84;
	private static final int REQUEST_VIEWER=0x85;
	/**
	 * These decide which result finish reports: edited wins, deleted keeps the result
	 * doDeleteAlbum already set.
	 */
	private boolean edited=false, deleted=false;
	private String albumTitle="";
	
	private void showAddPhoto(){
		startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_GALLERY);
	}
	
	protected void onActivityResult(int req, int res, Intent data){
		if(req==REQUEST_GALLERY && res==RESULT_OK){
			// The picked image's content URI goes to UploaderService as a string, with aid as a
			// request parameter; list is not changed here.
			String file=data.getData().toString();
			Intent intent=new Intent(this, UploaderService.class);
			intent.putExtra("file", file);
			HashMap<String, String> params=new HashMap<String, String>();
			params.put("aid", aid+"");
			intent.putExtra("req_params", params);
			intent.putExtra("type", UploaderService.TYPE_ALBUM_PHOTO);
			startService(intent);
		}
		if(req==REQUEST_VIEWER && res==PhotoViewerActivity.RESULT_PHOTO_DELETED){
			// A missing index (-1) removes nothing.
			int i=data.getIntExtra("index", -1);
			if(i!=-1){
				// Rebuilds the array without entry i: for length 5 and i=2, entries 0..1 are
				// copied, then 3..4 land at 2..3.
				Photo[] nlist=new Photo[list.length-1];
				// When the last photo is gone, the empty-album text is shown and no thumbnail
				// loading starts.
				if(nlist.length==0){
					list=nlist;
					photosView.update();
					if(noPhotosText.getVisibility()==View.GONE)
						noPhotosText.setVisibility(View.VISIBLE);
				}else{
					System.arraycopy(list, 0, nlist, 0, i);
					System.arraycopy(list, i+1, nlist, i, list.length-1-i);
					list=nlist;
					photosView.update();
					// Indices after i have shifted, so the window is loaded again for the photos
					// that moved into it.
					loadPhotos();
				}
			}
		}
	}
	
	private void loadList(){
		// aid 0 uses photos.getUserPhotos, capped at 300 with sort 0; any other aid uses
		// photos.get for that album.
		APIRequest req=new APIRequest(aid==0 ? "photos.getUserPhotos" : "photos.get").param("uid", oid).param("aid", aid).param("extended", 1);
		if(aid==0)
			req.param("count", 300).param("sort", 0);
		req.handler(new APIRequest.APIHandler() {	
			@Override
			public void success(JSONObject resp) {
				progress.setVisibility(View.GONE);
				try{
					JSONArray arr=resp.optJSONArray("response");
					if(arr==null){
						noPhotosText.setVisibility(View.VISIBLE);
						return;
					}
					// For photos.getUserPhotos the first response element is skipped: 11 elements
					// give 10 photos, element i stored at i-1.
					int prefix=0;
					if(aid==0) prefix=1;
					list=new Photo[arr.length()-prefix];
					for(int i=prefix;i<arr.length();i++){
						JSONObject o=arr.getJSONObject(i);
						Photo ph=new Photo();
						ph.id=o.getInt("pid");
						ph.albumID=o.getInt("aid");
						ph.ownerID=o.getInt("owner_id");
						ph.thumbURL=o.getString("src");
						// Missing text becomes "", so descr is never null for photos built here.
						ph.descr=o.has("text") ? o.getString("text") : "";
						ph.fullURL=o.getString("src_big");
						ph.date=o.getInt("created");
						// Without a likes object, nLikes and isLiked keep Photo's defaults.
						if(o.has("likes")){
							ph.nLikes=o.getJSONObject("likes").getInt("count");
							ph.isLiked=o.getJSONObject("likes").getInt("user_likes")==1;
						}
						list[i-prefix]=ph;
					}
				}catch(Exception x){
					Log.w("vk", x);
				}
				// Runs after the try block, so the view refreshes and loading starts even when
				// parsing stopped partway.
				photosView.update();
				loadPhotos();
			}
			
			@Override
			public void fail(int ecode, String emsg) {
				progress.setVisibility(View.GONE);
				Toast.makeText(PhotosListActivity.this, R.string.err_text, Toast.LENGTH_LONG).show();
			}
		}).exec(this);
	}
	
	private void loadPhotos(){
		// Each call takes a new number; any later loadPhotos or onScrollStarted call changes
		// loadNumber, and this loop then stops after its current download.
		final int n=++loadNumber;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The bound is re-read each pass: with firstVisiblePhoto 10, nPhotosOnScreen 12
				// and 30 photos, i runs 10..29, since min(34, 30) is 30.
				for(int i=firstVisiblePhoto;i<Math.min(firstVisiblePhoto+photosView.nPhotosOnScreen*2, list.length);i++){
					// Cached URLs are skipped, and cancellation is only checked after a download,
					// so a loop that finds everything cached runs to the end.
					if(!bitmapsCache.containsKey(list[i].thumbURL)){
						bitmapsCache.put(list[i].thumbURL, ImageCache.get(list[i].thumbURL));
						// postInvalidate because this runs off the UI thread.
						photosView.postInvalidate();
						if(loadNumber!=n)
							break;
					}
				}
			}
		}).start();
	}
	
	@Override
	public void onScrollStarted() {
		loadNumber++;
	}

	@Override
	public void onClick(int index) {
		if(index<list.length){
			Photo photo=list[index];
			Intent intent=new Intent(this, PhotoViewerActivity.class);
			intent.putExtra("photo", photo.fullURL);
			if(photo.descr!=null)
				intent.putExtra("descr", photo.descr);
			// The whole array is passed so the viewer can page; a deletion returns through
			// REQUEST_VIEWER with the removed index.
			intent.putExtra("photo_list", list);
			intent.putExtra("photo_index", index);
			startActivityForResult(intent, REQUEST_VIEWER);
		}
	}

	@Override
	public int getCount() {
		return list.length;
	}

	@Override
	public Bitmap getThumbnail(int index) {
		// Returns null for out-of-range indices and for thumbnails not yet downloaded or already
		// evicted.
		if(index>=list.length || index<0)
			return null;
		Photo photo=list[index];
		return bitmapsCache.get(photo.thumbURL);
	}
	
	/**
	 * Used so that only one activity for the same aid and oid stays open; cleared in finish.
	 */
	public static PhotosListActivity lastInstance=null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra("album_title"));
		aid=getIntent().getIntExtra("aid", 0);
		oid=getIntent().getIntExtra("oid", 0);
		
		// A second activity for the same aid and oid closes at once.
		if(lastInstance!=null && lastInstance.aid==aid && lastInstance.oid==oid){
			finish();
			return;
		}
		lastInstance=this;
		
		customTitleResID=R.layout.window_black_title;
		
		FrameLayout frm=new FrameLayout(this);
		frm.setBackgroundColor(0xff000000);
		photosView=new PhotoGalleryView(this);
		frm.addView(photosView);
		
		progress=new ProgressBar(this);
		// One centered params object is shared by the progress bar and the empty-album text.
		FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity=Gravity.CENTER;
		progress.setLayoutParams(lp);
		progress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_light));
		frm.addView(progress);
		
		noPhotosText=new TextView(this);
		noPhotosText.setText(R.string.no_photos);
		noPhotosText.setTextColor(0xffffffff);
		noPhotosText.setVisibility(View.GONE);
		noPhotosText.setLayoutParams(lp);
		frm.addView(noPhotosText);
		
		setContentView(frm);
		impl.initGlobal();
		((TextView)findViewById(R.id.title_text_view)).setShadowLayer(0, 0, 0, 0);

		loadList();
		
		photosView.setHost(this);
		
		// The add button appears only for the user's own album with a non-zero aid.
		if(oid==Connector.uid && aid!=0){
			TitleBarButton add=new TitleBarButton(this, null, R.drawable.ic_add_black);
			add.setBackgroundResource(R.drawable.btn_title_black);
			add.setPadding((int)(12*Connector.displayDensity), 0, (int)(12*Connector.displayDensity), 0);
			addViewAtRight(add);
			add.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showAddPhoto();
				}
			});
		}
	}

	@Override
	public void onScrollEnded(int newFirstVisible){
		// Keeps cached thumbnails from one screen behind to two screens ahead and evicts the rest:
		// with firstVisiblePhoto 20 and 10 per screen, indices 10..39 stay.
		if(firstVisiblePhoto!=newFirstVisible){
			firstVisiblePhoto=newFirstVisible;
			Vector<String> kept=new Vector<String>();
			Vector<String> rm=new Vector<String>();
			for(int j=Math.max(firstVisiblePhoto-photosView.nPhotosOnScreen, 0);j<Math.min(firstVisiblePhoto+photosView.nPhotosOnScreen*2, list.length);j++)
				if(bitmapsCache.containsKey(list[j].thumbURL))
					kept.add(list[j].thumbURL);
			// Iterating a synchronized map's key set needs its lock; removals are collected in rm
			// and done after the loop so the set is not changed while iterating.
			synchronized(bitmapsCache){
				for(String l:this.bitmapsCache.keySet()){
					if(!kept.contains(l))
						rm.add(l);
				}
			}
			for(String s:rm){
				bitmapsCache.remove(s);
			}
			loadPhotos();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu appears only for a non-zero aid when oid is 0 or the user's own uid.
		if((oid!=Connector.uid && oid!=0) || aid==0)
			return false;
		MenuInflater inflater=getMenuInflater();
		inflater.inflate(R.menu.album, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case R.id.album_edit:
			editAlbum();
			break;
		case R.id.album_delete:
			deleteAlbum();
			break;
		}
		// Returns true for any item, including ones not handled above.
		return true;
	}
	
	private void deleteAlbum(){
		new AlertDialog.Builder(this)
			.setTitle(R.string.delete_album)
			.setMessage(R.string.delete_album_confirm)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			
				@Override
				public void onClick(DialogInterface dialog, int which) {
					doDeleteAlbum();
				}
			})
			.setNegativeButton(R.string.no, null)
			.show();
	}
	/**
	 * The non-cancellable dialog blocks input until the request ends; on success deleted is set
	 * before finish so finish keeps RESULT_ALBUM_DELETED.
	 */
	private void doDeleteAlbum(){
		final ProgressDialog pdlg=new ProgressDialog(this);
		pdlg.setCancelable(false);
		pdlg.setMessage(getResources().getString(R.string.loading));
		pdlg.show();
		new APIRequest("photos.deleteAlbum").param("aid", aid).handler(new APIRequest.APIHandler() {
			@Override
			public void success(JSONObject resp) {
				pdlg.dismiss();
				Intent intent=new Intent();
				intent.putExtra("aid", aid);
				setResult(RESULT_ALBUM_DELETED, intent);
				deleted=true;
				finish();
			}
			@Override
			public void fail(int ecode, String emsg) {
				pdlg.dismiss();
				Toast.makeText(PhotosListActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
			}
		}).exec(this);
	}
	/**
	 * Fetches the current title, description and privacy to prefill the edit dialog; if the
	 * response can't be parsed, no dialog appears.
	 */
	private void editAlbum(){
		final ProgressDialog pdlg=new ProgressDialog(this);
		pdlg.setCancelable(false);
		pdlg.setMessage(getResources().getString(R.string.loading));
		pdlg.show();
		new APIRequest("photos.getAlbums").param("aids", aid).handler(new APIRequest.APIHandler() {
			@Override
			public void success(JSONObject resp) {
				pdlg.dismiss();
				try{
					resp=resp.getJSONArray("response").getJSONObject(0);
					showEditDialog(resp.getString("title"), resp.getString("description"), resp.getInt("privacy"));
				}catch(Exception x){}
			}
			@Override
			public void fail(int ecode, String emsg) {
				pdlg.dismiss();
				Toast.makeText(PhotosListActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
			}
		}).exec(this);
	}
	private void showEditDialog(String title, String descr, int privacy){
		// The dialog's listener reads title, descr and privacy from this bundle when the positive
		// button is pressed.
		final Bundle result=new Bundle();
		PhotoAlbumsActivity.showEditAlbumDialog(this, title, descr, privacy, result, R.string.edit_album, new DialogInterface.OnClickListener() {					
			@Override
			public void onClick(DialogInterface dialog, int which) {
				editAlbum(result.getString("title"), result.getString("descr"), result.getInt("privacy"));
			}
		});
	}
	private void editAlbum(final String title, final String descr, final int privacy){
		final ProgressDialog pdlg=new ProgressDialog(this);
		pdlg.setCancelable(false);
		pdlg.setMessage(getResources().getString(R.string.loading));
		pdlg.show();
		APIRequest req=new APIRequest("photos.editAlbum").param("aid", aid).param("title", title).param("description", descr);
		// privacy is sent only when it is not 4.
		if(privacy!=4)
			req.param("privacy", privacy);
		req.handler(new APIRequest.APIHandler() {
			@Override
			public void success(JSONObject resp) {
				pdlg.dismiss();
				((TextView)findViewById(R.id.title_text_view)).setText(albumTitle=title);
				edited=true;
			}
			@Override
			public void fail(int ecode, String emsg) {
				pdlg.dismiss();
				Toast.makeText(PhotosListActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
			}
		}).exec(this);
	}
	
	@Override
	public void finish(){
		// An edit reports RESULT_ALBUM_EDITED even if nothing else changed; a deleted album keeps
		// the result set by doDeleteAlbum.
		if(edited){
			Intent intent=new Intent();
			intent.putExtra("title", albumTitle);
			intent.putExtra("aid", aid);
			intent.putExtra("nphotos", list.length);
			setResult(RESULT_ALBUM_EDITED, intent);
		}else if(!deleted){
			Intent intent=new Intent();
			intent.putExtra("aid", aid);
			intent.putExtra("nphotos", list.length);
			setResult(RESULT_OK, intent);
		}
		super.finish();
		// Cleared only if it still points here, so a duplicate closing at once does not clear the
		// open instance.
		if(lastInstance==this)
			lastInstance=null;
		try{
			// Called through reflection; any exception is swallowed, so finish can't fail here.
			Activity.class.getMethod("overridePendingTransition", new Class<?>[]{int.class, int.class}).invoke(this, android.R.anim.fade_in, android.R.anim.fade_out);
		}catch(Exception x){};
	}
	
	/**
	 * Photos from other albums are ignored; the array is replaced on the calling thread while view
	 * work is posted to the UI thread.
	 */
	public void addPhoto(final Photo photo){
		if(photo.albumID==aid){
			Photo[] nlist=new Photo[list.length+1];
			System.arraycopy(list, 0, nlist, 0, list.length);
			nlist[list.length]=photo;
			list=nlist;
			runOnUiThread(new Runnable() {			
				@Override
				public void run() {
					photosView.update();
					loadPhotos();
					if(noPhotosText.getVisibility()==View.VISIBLE){
						noPhotosText.setVisibility(View.GONE);
					}
				}
			});
		}
	}
}
