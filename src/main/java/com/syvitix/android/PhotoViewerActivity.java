/*
 * Shows one photo full screen, either a single URL or a list of Photo objects passed through the
 * intent, where the viewer can swipe through the list. Bitmaps are fetched from ImageCache on
 * background threads and handed to displayImage on the UI thread. In list mode, ZoomableImageView
 * reports swipes through onNavNext and onNavPrev, which move curPhoto with wrap-around. Those
 * methods reuse the neighbouring bitmaps kept in prevImage and preloadedNextImage instead of
 * loading them again. The shared list and curPhoto drive the counters panel, likes, tags,
 * comments, deletion and saving; one batched API request fills in the tags and comment count of
 * each photo.
 */
package com.syvitix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

import com.syvitix.android.APIRequest.APIHandler;

public class PhotoViewerActivity extends Activity implements ZoomableImageView.OnNavListener{
	/**
	 * cancel is set in onDestroy so a pending load does not display; loaded gates the options
	 * menu; isList becomes true only when a photo_list extra is present.
	 */
	boolean cancel=false, loaded=false, isList=false;
	/**
	 * list stays null and curPhoto stays -1 in single-photo mode.
	 */
	Photo[] list=null;
	int curPhoto=-1;
	/**
	 * Neighbour bitmaps passed to ZoomableImageView and shown directly on the next swipe, so the
	 * neighbour is not fetched again.
	 */
	Bitmap prevImage, preloadedNextImage=null;
	private APIRequest infoRequest=null;
	private PhotoTag[] currentPhotoTags=null;
	private boolean tagsShown=false;

	/**
	 * Returned with an "index" extra holding curPhoto, so the caller knows which entry was
	 * removed.
	 */
	public static final int RESULT_PHOTO_DELETED=4;
	
	private void deletePhoto(){
		new AlertDialog.Builder(this).setTitle(R.string.delete_photo).setMessage(R.string.delete_photo_confirm).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(R.string.yes, new OnClickListener(){
			@Override
			public void onClick(DialogInterface dlg, int which){
				doDeletePhoto();
			}
		}).setNegativeButton(R.string.no, null).show();
	}
	
	/**
	 * Clears the previous photo's tags before showing the bitmap; in list mode it either requests
	 * the photo's info or reuses tags already stored on the Photo.
	 */
	private void displayImage(Bitmap img, boolean anim){
		tagsShown=false;
		currentPhotoTags=null;
		((ImageView)findViewById(R.id.photo_imgview)).setImageBitmap(img);
		findViewById(R.id.photo_progress).setVisibility(View.GONE);
		loaded=true;
		if(anim){
			AlphaAnimation anim1=new AlphaAnimation(0.0f, 1.0f);
			anim1.setDuration(200l);
			findViewById(R.id.photo_imgview).startAnimation(anim1);
		}
		if(isList){
			if(!list[curPhoto].infoLoaded)
				loadPhotoInfo();
			else
				((ZoomableImageView)findViewById(R.id.photo_imgview)).setTags(currentPhotoTags=list[curPhoto].tags);
			updateInfoPanel();
		}
		findViewById(R.id.photo_imgview).setVisibility(View.VISIBLE);
	}
	
	private void doDeletePhoto(){
		final ProgressDialog pdlg=new ProgressDialog(this);
		pdlg.setCancelable(false);
		pdlg.setMessage(getResources().getString(R.string.loading));
		pdlg.show();
		// On success the activity finishes with RESULT_PHOTO_DELETED; on failure the dialog closes
		// and the viewer stays on the photo.
		new APIRequest("photos.delete").param("oid", list[curPhoto].ownerID).param("pid", list[curPhoto].id).handler(new APIHandler(){
			@Override
			public void success(JSONObject resp){
				pdlg.dismiss();
				Intent intent=new Intent();
				intent.putExtra("index", curPhoto);
				setResult(RESULT_PHOTO_DELETED, intent);
				finish();
			}
			@Override
			public void fail(int ecode, String ename){
				pdlg.dismiss();
				Toast.makeText(PhotoViewerActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
			}
		}).exec(this);
	}
	
	/**
	 * Fades the controls out over 250 ms and sets them to GONE only after the same delay, so the
	 * fade is seen before the view disappears.
	 */
	private void hideControls(){
		if(findViewById(R.id.photo_controls).getVisibility()==View.GONE)
			return;
		AlphaAnimation anim=new AlphaAnimation(1.0f, 0.0f);
		anim.setDuration(250l);
		findViewById(R.id.photo_controls).startAnimation(anim);
		findViewById(R.id.photo_controls).postDelayed(new Runnable(){
			@Override
			public void run() {
				findViewById(R.id.photo_controls).setVisibility(View.GONE);
			}
		}, 250l);
		((ZoomableImageView)findViewById(R.id.photo_imgview)).setTagsVisible(false);
	}
	
	/**
	 * Reports false when there is no active network, which turns off preloading.
	 */
	private boolean isWifi(){
		ConnectivityManager cm=(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net=cm.getActiveNetworkInfo();
		return (net!=null ? net.getType()==ConnectivityManager.TYPE_WIFI : false);
	}
	
	/**
	 * Changes the count at once, before the server answers; success replaces it with the server's
	 * "likes" value and only then flips isLiked.
	 */
	private void like(final int position){
		if(list[position].isLiked)
			list[position].nLikes--;
		else
			list[position].nLikes++;
		updateInfoPanel();
		new APIRequest(list[position].isLiked ? "likes.delete" : "likes.add").param("type", "photo").param("owner_id", list[position].ownerID).param("item_id", list[position].id).handler(new APIHandler(){
			@Override
			public void success(JSONObject resp){
				try{
					JSONObject jresp=resp.getJSONObject("response");
					list[position].nLikes=jresp.getInt("likes");
					list[position].isLiked=!list[position].isLiked;
					updateInfoPanel();
				}catch(Exception x){}
			}
			@Override
			public void fail(int ecode, String ename){
				// For error 230 or 231 it flips isLiked and calls like again, so the retry sends
				// the other method; e.g. isLiked false, nLikes 5 → 6 with likes.add, then on 230
				// isLiked is true, the count steps to 5 and likes.delete is sent.
				if(ecode==230 || ecode==231){
					list[position].isLiked=!list[position].isLiked;
					like(position);
				}else{
					// Any other error takes the count change back.
					list[position].nLikes+=list[position].isLiked ? 1 : -1;
					updateInfoPanel();
				}
			}
		}).exec(this);
	}
	
	/**
	 * Hides the image and shows the spinner, then reads the bitmap on a worker thread and removes
	 * the URL from ImageCache after reading it.
	 */
	private void loadImage(final String url){
		findViewById(R.id.photo_imgview).setVisibility(View.INVISIBLE);
		findViewById(R.id.photo_progress).setVisibility(View.VISIBLE);
		new Thread(new Runnable(){
			public void run(){
				Log.d("vk", "Load start");
				final Bitmap bmp=ImageCache.get(url);
				Log.d("vk", "Load ok");
				ImageCache.remove(url);
				// Set by onDestroy, so a load finishing after the activity is gone does not touch
				// its views.
				if(cancel)
					return;
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						displayImage(bmp, true);
					}
				});
			}
		}).start();
	}
	
	private void loadPhotoInfo(){
		// Only one info request is live at a time, and its reply goes into the entry of the photo it
		// asked about, even when the user has already moved on.
		if(infoRequest!=null)
			infoRequest.cancel();
		final int index=curPhoto;
		// A single execute call runs getTags and getComments on the server and returns {t, c}; c
		// is the first element of the comments result and is read as the comment count.
		infoRequest=new APIRequest("execute").param("code", "var t=API.photos.getTags({owner_id: "+list[curPhoto].ownerID+", pid: "+list[curPhoto].id+"});var c=API.photos.getComments({owner_id: "+list[curPhoto].ownerID+", pid: "+list[curPhoto].id+"});return {t: t, c: c[0]};").handler(new APIHandler(){
			@Override
			public void fail(int etype, String ename){
				infoRequest=null;
			}
			
			@Override
			public void success(JSONObject resp){
				infoRequest=null;
				try{
					resp=resp.getJSONObject("response");
					// Reset first so a reply without a "t" array leaves the count at zero.
					list[index].nTags=0;
					JSONArray jtags=resp.optJSONArray("t");
					if(jtags!=null){
						list[index].nTags=jtags.length();
						PhotoTag[] tags=new PhotoTag[jtags.length()];
						for(int i=0;i<jtags.length();i++){
							JSONObject jt=jtags.getJSONObject(i);
							PhotoTag tag=new PhotoTag();
							tag.id=jt.getInt("tag_id");
							tag.userID=jt.getInt("uid");
							tag.userName=jt.getString("tagged_name");
							tag.x1=(float)jt.getDouble("x");
							tag.y1=(float)jt.getDouble("y");
							tag.x2=(float)jt.getDouble("x2");
							tag.y2=(float)jt.getDouble("y2");
							tags[i]=tag;
						}
						list[index].tags=tags;
						ZoomableImageView view=(ZoomableImageView)findViewById(R.id.photo_imgview);
						// Tags go onto the view only if the user is still on the photo that was
						// asked about.
						if(index==curPhoto)
							view.setTags(currentPhotoTags=tags);
					}
					list[index].nComments=resp.optInt("c", 0);
					list[index].infoLoaded=true;
					updateInfoPanel();
				}catch(Exception x){}
			}
		}).exec(this);
	}
	
	/**
	 * Loads the following photo on a worker thread, wrapping past the end; e.g. with 3 photos and
	 * cur 2, next is 0.
	 */
	private void preloadNextImage(){
		final int cur=curPhoto;
		new Thread(new Runnable(){
			@Override
			public void run() {
				int next=cur+1;
				if(next>=list.length)
					next=0;
				final Bitmap bmp=ImageCache.get(list[next].fullURL);
				ImageCache.remove(list[next].fullURL);
				runOnUiThread(new Runnable(){
					@Override
					public void run(){
						// Kept only while the photo it follows is still the current one.
						if(cur!=curPhoto)
							return;
						preloadedNextImage=bmp;
						final ZoomableImageView view=(ZoomableImageView)findViewById(R.id.photo_imgview);
						view.setNextImage(preloadedNextImage);
					}
				});
			}
		}).start();
	}
	
	/**
	 * Saves the current photo, or the single intent URL when there is no list, into a subfolder of
	 * external storage named after the last URL segment; e.g. ".../abc.jpg" becomes
	 * extDir+"abc.jpg".
	 */
	private void savePhoto(){
		new Thread(new Runnable(){
			@Override
			public void run(){
				String url;
				if(list!=null)
					url=list[curPhoto].fullURL;
				else
					url=getIntent().getStringExtra("photo");
				String extDir=Environment.getExternalStorageDirectory().getAbsolutePath();
				if(!extDir.endsWith("/"))
					extDir=extDir+"/";
				extDir+="VK/";
				File f=new File(extDir);
				if(!f.exists())
					f.mkdirs();
				String fileName=extDir+url.substring(url.lastIndexOf('/')+1);
				final boolean result=ImageCache.save(url, fileName);
				if(result){
					MediaScannerConnection scanConn=new MediaScannerConnection(PhotoViewerActivity.this, null);
					scanConn.connect();
					// scanFile needs a connected scanner, so the thread polls every 10 ms until
					// the connection is up.
					while(!scanConn.isConnected()){
						try{
							Thread.sleep(10l);
						}catch(Exception x){}
					}
					// Scanning registers the new file as image/jpeg with the media store.
					scanConn.scanFile(fileName, "image/jpeg");
					scanConn.disconnect();
				}
				runOnUiThread(new Runnable(){
					@Override
					public void run(){
						Toast.makeText(getApplicationContext(), result ? R.string.photo_save_ok : R.string.error, Toast.LENGTH_SHORT).show();
					}
				});
					
			}
		}).start();
	}
	
	private void showComments(){
		Intent intent=new Intent(this, PhotoCommentsActivity.class);
		intent.putExtra("photo", list[curPhoto]);
		startActivity(intent);
	}
	
	private void showControls(){
		if(findViewById(R.id.photo_controls).getVisibility()==View.VISIBLE)
			return;
		AlphaAnimation anim=new AlphaAnimation(0.0f, 1.0f);
		anim.setDuration(250l);
		findViewById(R.id.photo_controls).startAnimation(anim);
		findViewById(R.id.photo_controls).setVisibility(View.VISIBLE);
		((ZoomableImageView)findViewById(R.id.photo_imgview)).setTagsVisible(true);
	}
	
	/**
	 * Lists the tagged names; picking one with a positive userID opens that user's WallActivity,
	 * while other entries do nothing.
	 */
	private void showTags(){
		if(currentPhotoTags!=null && currentPhotoTags.length>0){
			String[] tags=new String[currentPhotoTags.length];
			for(int i=0;i<currentPhotoTags.length;i++){
				tags[i]=currentPhotoTags[i].userName;
			}
			new AlertDialog.Builder(this).setItems(tags, new OnClickListener(){
				@Override
				public void onClick(DialogInterface dlg, int which){
					int uid=currentPhotoTags[which].userID;
					if(uid>0){
						Intent intent=new Intent(PhotoViewerActivity.this, WallActivity.class);
						intent.putExtra("wall_id", uid);
						startActivity(intent);
					}
				}
			}).setTitle(R.string.tags).show();
		}else{
			Toast.makeText(this, R.string.photo_no_tags, Toast.LENGTH_SHORT).show();
		}
	}
	
	private void toggleControls(){
		if(findViewById(R.id.photo_controls).getVisibility()==View.VISIBLE)
			hideControls();
		else
			showControls();
	}
	
	/**
	 * Counters that are zero are hidden rather than shown as "0".
	 */
	private void updateInfoPanel(){
		((TextView)findViewById(R.id.photo_comments_n)).setText(list[curPhoto].nComments+"");
		((TextView)findViewById(R.id.photo_likes_n)).setText(list[curPhoto].nLikes+"");
		((TextView)findViewById(R.id.photo_tags_n)).setText(list[curPhoto].nTags+"");
		
		findViewById(R.id.photo_comments_n).setVisibility(list[curPhoto].nComments>0 ? View.VISIBLE : View.GONE);
		findViewById(R.id.photo_likes_n).setVisibility(list[curPhoto].nLikes>0 ? View.VISIBLE : View.GONE);
		findViewById(R.id.photo_tags_n).setVisibility(list[curPhoto].nTags>0 ? View.VISIBLE : View.GONE);
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);
    	String url=getIntent().getStringExtra("photo");
    	// requestWindowFeature must run before setContentView, as Android requires.
    	getWindow().setFormat(PixelFormat.RGBA_8888);
    	getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.photo_viewer);
    	// The load's result is posted to the UI thread, so displayImage runs after onCreate
    	// returns, by which point isList and list are already set below.
    	loadImage(url);
    	((ProgressBar)findViewById(R.id.photo_progress)).setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_light));
    	if(getIntent().hasExtra("descr"))
    		((TextView)findViewById(R.id.photo_descr_text)).setText(getIntent().getStringExtra("descr"));
    	findViewById(R.id.photo_imgview).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0){
				if(isList)
					toggleControls();
			}
		});
    	if(getIntent().hasExtra("photo_list")){
    		Parcelable[] plist=getIntent().getParcelableArrayExtra("photo_list");
    		list=new Photo[plist.length];
    		// The Parcelable array is copied element by element into a Photo array.
    		System.arraycopy(plist, 0, list, 0, plist.length);
    		// Defaults to the first photo when no index is given.
    		curPhoto=getIntent().getIntExtra("photo_index", 0);
    		ZoomableImageView view=(ZoomableImageView)findViewById(R.id.photo_imgview);
    		view.setIsList(true);
    		view.setNavListener(this);
    		isList=true;
    		((TextView)findViewById(R.id.photo_number)).setText(getResources().getString(R.string.player_num, curPhoto+1,list.length));
    		if(isWifi())
    			preloadNextImage();
    	}
    	findViewById(R.id.photo_tags).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showTags();
			}
    	});
    	findViewById(R.id.photo_comments).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showComments();
			}
    	});
    	findViewById(R.id.photo_likes).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				like(curPhoto);
			}
    	});
    	// Controls and tag overlays are shown only in list mode.
    	findViewById(R.id.photo_controls).setVisibility(isList ? View.VISIBLE : View.GONE);
    	((ZoomableImageView)findViewById(R.id.photo_imgview)).setTagsVisible(isList);
    	if(isList)
    		updateInfoPanel();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
    	// No menu is built until the first image has been displayed.
    	if(!loaded){
    		return false;
    	}
    	getMenuInflater().inflate(R.menu.photo, menu);
    	return true;
    }
    
    @Override
	public void onDestroy(){
		super.onDestroy();
		cancel=true;
		((ImageView)findViewById(R.id.photo_imgview)).setImageBitmap(null);
	}

	/**
	 * Keeps the view's previous image for a later swipe back, advances with wrap to 0, and shows
	 * the preloaded bitmap if there is one; otherwise it loads from the URL.
	 */
	@Override
	public void onNavNext() {
		prevImage=((ZoomableImageView)findViewById(R.id.photo_imgview)).getPrevImage();
		curPhoto++;
		if(curPhoto>=list.length)
			curPhoto=0;
		if(preloadedNextImage==null)
			loadImage(list[curPhoto].fullURL);
		else{
			displayImage(preloadedNextImage, false);
			preloadedNextImage=null;
		}
		((TextView)findViewById(R.id.photo_descr_text)).setText(list[curPhoto].descr);
		((TextView)findViewById(R.id.photo_number)).setText(getResources().getString(R.string.player_num, curPhoto+1,list.length));
		// Only the image after the new current photo is preloaded, and only on Wi-Fi.
		if(isWifi())
			preloadNextImage();
	}

	/**
	 * Mirror of onNavNext: the view's next image becomes preloadedNextImage, and curPhoto wraps
	 * from 0 to the last index.
	 */
	@Override
	public void onNavPrev() {
		preloadedNextImage=((ZoomableImageView)findViewById(R.id.photo_imgview)).getNextImage();
		curPhoto--;
		if(curPhoto<0)
			curPhoto=list.length-1;
		if(prevImage==null)
			loadImage(list[curPhoto].fullURL);
		else{
			displayImage(prevImage, false);
			prevImage=null;
		}
		((TextView)findViewById(R.id.photo_descr_text)).setText(list[curPhoto].descr);
		((TextView)findViewById(R.id.photo_number)).setText(getResources().getString(R.string.player_num, curPhoto+1,list.length));
		
		// Index of the new previous neighbour; e.g. curPhoto 0 gives list.length-1.
		int prev=curPhoto-1;
		if(prev==-1)
			prev=list.length-1;
		final int prevIndex=prev;
		// The previous neighbour is fetched only if already in ImageCache, and unlike the next
		// image it is not removed from the cache.
		if(ImageCache.isInCache(list[prevIndex].fullURL)){
			final int cur=curPhoto;
			new Thread(new Runnable(){
				@Override
				public void run() {
					final Bitmap bmp=ImageCache.get(list[prevIndex].fullURL);
					runOnUiThread(new Runnable(){
						@Override
						public void run(){
							// Kept only while the photo it precedes is still the current one.
							if(cur!=curPhoto)
								return;
							prevImage=bmp;
							final ZoomableImageView view=(ZoomableImageView)findViewById(R.id.photo_imgview);
							view.setPrevImage(prevImage);
						}
					});
				}
			}).start();
		}
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()){
		case R.id.photo_save:
			savePhoto();
			break;
		case R.id.photo_delete:
			deletePhoto();
			break;
		}
		// Reports every item as handled, including ids not matched above.
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		// Delete is enabled only in list mode, for a photo whose ownerID equals Connector.uid.
		menu.findItem(R.id.photo_delete).setEnabled(list!=null && list[curPhoto].ownerID==Connector.uid);
		return true;
	}
}
