/*
 * Shows a news feed, or a feed of commented posts when the second title tab is picked, loaded in
 * pages from the newsfeed.get and newsfeed.getComments API methods. update() loads the first page
 * from the network or from a cached JSON file. dataLoaded() turns a response into NewsEntry
 * objects and NewsItemView rows, and addViews() puts rows on screen. preload() fetches older pages
 * into static queues that onUpdate() empties when the scroll view asks for more. last_news_time
 * holds the time of the last parsed post and bounds the next page, and entries and views are
 * parallel static vectors that imageLoaded() indexes together.
 */
package com.syvitix.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import com.syvitix.android.APIRequest.APIHandler;
import com.syvitix.android.OverScrollView.OnScrollEndListener;
import com.syvitix.android.UpdatableScrollView.OnUpdateListener;

/**
 * Receives row taps, update and refresh calls from the scroll view, and scroll-end calls that
 * decide which rows keep their images.
 */
public class NewsfeedActivity extends CustomTitleActivity implements OnClickListener, OnUpdateListener, OnScrollEndListener{
	ProgressDialog progrDlg=null;
	/**
	 * Static, so the loaded list and the queues belong to the class rather than one activity
	 * instance; entries.elementAt(i) is the entry shown by views.elementAt(i).
	 */
	static Vector<NewsEntry> entries=new Vector<NewsEntry>();
	/**
	 * Older posts fetched by preload() but not yet shown; onUpdate() moves the matching
	 * queuedViews onto the screen.
	 */
	static Vector<NewsEntry> queuedEntries=new Vector<NewsEntry>();
	static Vector<NewsItemView> queuedViews=new Vector<NewsItemView>();
	static Vector<NewsItemView> views=new Vector<NewsItemView>();
	LinearLayout titleButtons;
	Button tBtn1, tBtn2;
	LinearLayout loadMoreBar;
	int lastNewsTime=0;
	/**
	 * Time of the last item parsed; 0 means the next response is a first page, so dataLoaded()
	 * clears the list.
	 */
	static int last_news_time=0;
	boolean loaded=false;
	/**
	 * True while update()'s first-page load runs; switchTab() ignores taps while it is set, and
	 * the cache path uses it to decide whether to fall back to the network.
	 */
	boolean loading=false;
	/**
	 * Set by onRefresh(); while true, addNewsAtTop() does nothing and every result handler must
	 * call refreshDone() on the scroll view and clear it.
	 */
	boolean refreshingByPull=false;
	/**
	 * Set when onUpdate() finds the queue empty, so the next preload result is shown at once
	 * instead of queued, and one more page is preloaded after it.
	 */
	boolean queueUnderflow=false;
	/**
	 * Lets only one preload() request run at a time; both of its handlers clear it.
	 */
	boolean preloading=false;
	boolean removedImgs=false;
	Vector<ImageLoader> imgLoaders=new Vector<ImageLoader>();
	boolean displayComments=false;
	long updateStartTime=0;
	/**
	 * True until the first update() finishes; while it is set, a first-page response neither
	 * clears nor writes the SQLite table and sends no widget broadcast.
	 */
	boolean firstupdate=true;
	SQLiteDatabase cachedb=null;
	/**
	 * Positive gids of groups the response marks with is_admin=1; onClick() checks them against
	 * the negated owner ID of group posts.
	 */
	Vector<Integer> groupAdminIDs=new Vector<Integer>();
	
	/**
	 * Builds two tab buttons that share one weight-1 layout so they split the title width evenly;
	 * tab 0 is the plain feed, tab 1 the commented feed, both through switchTab().
	 */
	private void setupTitleTabs(){
		titleButtons=new LinearLayout(this);
		titleButtons.setOrientation(LinearLayout.HORIZONTAL);
		FrameLayout.LayoutParams prms=new FrameLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		prms.gravity=Gravity.CENTER;
		titleButtons.setLayoutParams(prms);
		LinearLayout.LayoutParams lprms=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		lprms.weight=1.0f;
		tBtn1=new TitleBarButton(this, getResources().getString(R.string.newsfeed), 0);
		tBtn1.setLayoutParams(lprms);
		tBtn1.setSelected(true);
		tBtn1.setBackgroundResource(R.drawable.bg_titlebtn_left);
		tBtn2=new TitleBarButton(this, getResources().getString(R.string.comments), 0);
		tBtn2.setLayoutParams(lprms);
		tBtn2.setBackgroundResource(R.drawable.bg_titlebtn_right);

		titleButtons.addView(tBtn1);
		titleButtons.addView(tBtn2);

		tBtn1.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				switchTab(0);
			}
		});
		tBtn2.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				switchTab(1);
			}
		});
		((ViewGroup)findViewById(R.id.title_frame)).addView(titleButtons);
		
	}
	
	/**
	 * Inserts one entry above the current first row on the UI thread; the new row gets the
	 * first-row background and the old first row the normal highlight. The insert happens only
	 * when at least one row is already shown.
	 */
	public void addNewsAtTop(final NewsEntry e){
		// A pull refresh reloads the top of the feed through update(), so single inserts are
		// skipped while it runs.
		if(refreshingByPull) return;
		runOnUiThread(new Runnable(){
			public void run(){
				ViewGroup c=(ViewGroup) findViewById(R.id.news_container);
				ImageLoader loader=new ImageLoader();
				if(views.size()>0){
					views.elementAt(0).setBackgroundResource(R.drawable.highlight);
					NewsItemView v=(NewsItemView) View.inflate(NewsfeedActivity.this, R.layout.news_item, null);
					v.setData(e);
					v.setBackgroundResource(R.drawable.highlight_first);
					v.addToLoader(loader);
					v.setOnClickListener(NewsfeedActivity.this);
					// Inserting at index 0 in the container, views and entries keeps all three in
					// the same order.
					c.addView(v, 0);
					views.add(0, v);
					entries.add(0, e);
				}
				loader.start();
				imgLoaders.add(loader);
			}
		});
	}
	
	/**
	 * Appends rows to the container and to views and entries, or first replaces everything when
	 * clear is true. It changes the view tree, so dataLoaded() posts it with runOnUiThread.
	 */
	public void addViews(Vector<NewsItemView> nv, boolean clear){
		findViewById(R.id.news_progress).setVisibility(View.GONE);
		ViewGroup c=(ViewGroup) findViewById(R.id.news_container);
		if(clear){
			c.removeAllViews();
			((LinearLayout)c).setGravity(Gravity.TOP);
			views.clear();
			entries.clear();
		}
		for(int i=0;i<nv.size();i++){
			nv.elementAt(i).updateDate();
			c.addView(nv.elementAt(i));
			nv.elementAt(i).setOnClickListener(this);
			entries.add(nv.elementAt(i).e);
		}
		views.addAll(nv);
		// Removing and re-adding the load-more bar keeps it after the last row. In comments mode a
		// page of fewer than 10 rows leaves the bar off: 7 rows give no bar, 10 rows give one.
		c.removeView(loadMoreBar);
		if(!displayComments || nv.size()>=10)
			c.addView(loadMoreBar);
		((OverScrollView)findViewById(R.id.news_scrollview)).postScrollEnd();
	}
	
	/**
	 * Parses one API response: profiles fill name and photo maps by uid, groups by negative gid,
	 * then each item becomes a NewsEntry and a row. With isUpdate, items 0 to 9 go to the screen
	 * and the rest to the queues; without it every item is queued. View changes are handed to the
	 * UI thread.
	 */
	public void dataLoaded(JSONObject res, boolean isUpdate){
		// Read before the loop overwrites last_news_time; 0 marks this response as a first page.
		int lasttime=last_news_time;
			try{
				boolean fromTop=lasttime==0;
				HashMap<Integer, String> names=new HashMap<Integer, String>();
				HashMap<Integer, String> photos=new HashMap<Integer, String>();
				Vector<NewsItemView> newViews=new Vector<NewsItemView>();
				JSONArray items=res.getJSONObject("response").optJSONArray("items");
				JSONArray profiles=res.getJSONObject("response").optJSONArray("profiles");
				JSONArray groups=res.getJSONObject("response").optJSONArray("groups");
				if(fromTop){
					try{
						// Only after the first load: the stored list, admin IDs and the SQLite
						// news table are emptied here, while addViews() later clears the shown
						// rows through needClear.
						if(!firstupdate){
							views.removeAllElements();
							entries.removeAllElements();
							groupAdminIDs.clear();
							cachedb.execSQL("DELETE FROM `news`");
						}
					}catch(Exception x){}
				}
				final boolean needClear=fromTop;
				if(items!=null && items.length()>0){
				Log.d("vk", "Count="+items.length());
				if(profiles!=null)
					for(int i=0;i<profiles.length();i++){
						JSONObject item=profiles.getJSONObject(i);
						names.put(item.getInt("uid"), item.getString("first_name")+" "+item.getString("last_name"));
						// Profiles use the larger photo field when display density is above 1;
						// groups do so only when photo_medium exists.
						photos.put(item.getInt("uid"), item.getString(Connector.displayDensity>1 ? "photo_medium_rec" : "photo"));
					}
				if(groups!=null)
					for(int i=0;i<groups.length();i++){
						JSONObject item=groups.getJSONObject(i);
						// Groups use the negated gid as key, so gid 42 becomes -42 and cannot
						// clash with user 42; onClick() negates a negative owner ID back to 42 for
						// groupAdminIDs.
						names.put(-item.getInt("gid"), item.getString("name"));
						photos.put(-item.getInt("gid"), item.getString(Connector.displayDensity>1 && item.has("photo_medium") ? "photo_medium" : "photo"));
						if(item.optInt("is_admin")==1)
							groupAdminIDs.add(Integer.valueOf(item.getInt("gid")));
					}
				for(int i=0;i<items.length();i++){
					JSONObject item=items.getJSONObject(i);
					NewsEntry e=new NewsEntry(item, names, photos, item.has("from_id") ? "from_id" : "source_id", "post_id");
					NewsItemView nv=(NewsItemView) View.inflate(this, R.layout.news_item, null);
					// The first item sets last_news_time, so later items skip this, and only the
					// first item of a first page gets the first-row background.
					if(last_news_time==0)
						nv.setBackgroundResource(R.drawable.highlight_first);
					nv.setData(e);
					// Each item overwrites it, so after the loop it holds the last item's time,
					// which preload() uses as the bound for the next page.
					last_news_time=e.time_l;
					// An update with 20 items shows items 0 to 9 and queues 10 to 19; a preload
					// without underflow queues all of them.
					if(!isUpdate || i>9){
						queuedEntries.add(e);
						queuedViews.add(nv);
					}else{
						newViews.add(nv);
						// Only shown items of a first page after the first load, and only in feed
						// mode, go to the SQLite cache; a failed write skips just that item.
						if(!firstupdate && fromTop && !displayComments){
							try{
							e.writeToSQLite(cachedb, "news");
							}catch(Exception x){}
						}
					}
				}
				if(newViews.size()>0){
					final Vector<NewsItemView> fNewViews=newViews;
					runOnUiThread(new Runnable(){
						public void run(){
							addViews(fNewViews, needClear);
							((UpdatableScrollView)findViewById(R.id.news_scrollview)).canUpdate=true;
							if(refreshingByPull){
								((UpdatableScrollView)findViewById(R.id.news_scrollview)).refreshDone();
								refreshingByPull=false;
							}
							Log.d("vk", "display="+(System.currentTimeMillis()-updateStartTime));
						}
					});
				}
				// Tells NewsWidget to refresh through a broadcast with action Update, only for a
				// reloaded first page after the first load.
				if(fromTop && !firstupdate){
					Intent intent=new Intent(this, NewsWidget.class);
					intent.setAction("Update");
					sendBroadcast(intent);
				}
				// Skips the empty-response handling below.
				return;
				}
				// no items in the response
				runOnUiThread(new Runnable(){
					public void run(){
						if(loadMoreBar.getParent()!=null)
							((ViewGroup)loadMoreBar.getParent()).removeView(loadMoreBar);
						// An empty first page clears the rows and shows the no-news text once,
						// either here or after refreshDone() below when a pull refresh is running.
						if(needClear){
							((LinearLayout)findViewById(R.id.news_container)).removeAllViews();
							if(!refreshingByPull)
								showText(getResources().getString(R.string.no_news));
						}
						if(refreshingByPull){
							((UpdatableScrollView)findViewById(R.id.news_scrollview)).refreshDone();
							refreshingByPull=false;
							showText(getResources().getString(R.string.no_news));
						}
					}
				});
				
			}catch(Exception x){
				// Parse errors are only logged; the callers still clear loading or preloading
				// afterwards.
				Log.w("vk", x);
			}
	}
	
	/**
	 * Decodes the bytes once and sets the bitmap on each row whose entry has this userID, relying
	 * on the shared index of entries and views; null data is ignored.
	 */
	public void imageLoaded(int uid, byte data[]){
		if(data==null) return;
		Bitmap bmp=BitmapFactory.decodeByteArray(data, 0, data.length);
		for(int i=0;i<entries.size();i++){
			if(entries.elementAt(i).userID==uid)
				((ImageView)views.elementAt(i).findViewById(R.id.user_photo)).setImageBitmap(bmp);
		}
	}
	

	/**
	 * Opens WallViewActivity for the tapped row's entry and passes can_delete for posts of groups
	 * the user administers. 300 ms later all row images are dropped and the loaders cancelled, and
	 * onResume() restores them through removedImgs.
	 */
	@Override
	public void onClick(View v) {
		Connector.setViewSel(v);
		NewsEntry e=((NewsItemView)v).e;
		Intent intent=new Intent(this, WallViewActivity.class);
		intent.putExtra("entry", e);
		if(e.ownerID<0 && groupAdminIDs.contains(-e.ownerID))
			intent.putExtra("can_delete", true);
		startActivity(intent);
		v.postDelayed(new Runnable(){
			public void run(){
				removeImages();
			}
		}, 300);
	}
	
	/**
	 * Builds the screen: a zero-size pull-to-refresh view with id 5 first in the scroll content, a
	 * zero-size view with id 6 last, the load-more bar, the title tabs and the SQLite cache. Data
	 * is loaded through update().
	 */
	@Override
	public void onCreate(Bundle si) {
		super.onCreate(si);
		inTab=true;
		setTitle("");
		setContentView(R.layout.newsfeed);
		View pullView=View.inflate(this, R.layout.pull_to_refresh, null);
		pullView.setId(5);
		pullView.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
		pullView.setBackgroundColor(0xffeaeaea);
		((ViewGroup)findViewById(R.id.news_scroll)).addView(pullView, 0);
		View sv=new View(this);
		sv.setId(6);
		sv.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
		((ViewGroup)findViewById(R.id.news_scroll)).addView(sv);
		((OverScrollView)findViewById(R.id.news_scrollview)).init();
		((OverScrollView)findViewById(R.id.news_scrollview)).onScrollEndListener=this;
		// Puts this instance in Connector's static field, where other classes can reach it.
		Connector.newsfeedActivity=this;
		findViewById(R.id.new_status_edit).setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				startActivity(new Intent(NewsfeedActivity.this, NewPostActivity.class));
			}
		});
		loadMoreBar=new LinearLayout(this);
		loadMoreBar.setGravity(Gravity.CENTER);
		ProgressBar bar=new ProgressBar(this);
		bar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
		// Sizes follow display density: at density 2 the spinner is 40 by 40 pixels and the bar is
		// 60 pixels high.
		bar.setLayoutParams(new LinearLayout.LayoutParams((int)(20*Connector.displayDensity), (int)(20*Connector.displayDensity)));
		loadMoreBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int)(30*Connector.displayDensity)));
		loadMoreBar.addView(bar);
		((UpdatableScrollView)findViewById(R.id.news_scrollview)).updateViewHeight=(int)(20*Connector.displayDensity);
		((UpdatableScrollView)findViewById(R.id.news_scrollview)).listener=this;
		
		findViewById(R.id.news_add_photo).setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				onAddPhotoClick();
			}
		});
		findViewById(R.id.news_add_place).setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				onAddPlaceClick();
			}
		});
		
		// INVISIBLE hides the bar but keeps its space in the layout.
		findViewById(R.id.news_top_bar).setVisibility(View.INVISIBLE);
		setupTitleTabs();
		// Opens the writable cache database; CacheOpenHelper creates the news table on first use.
		cachedb=new CacheOpenHelper().getWritableDatabase();
		((ProgressBar)findViewById(R.id.news_progress)).setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
	}
	
	/**
	 * Detaches the rows, which the static views vector keeps beyond this activity; Android does
	 * not allow a view that still has a parent to be added to another.
	 */
	public void onDestroy(){
		((ViewGroup)findViewById(R.id.news_container)).removeAllViews();
		cachedb.close();
		super.onDestroy();
	}
	
	/**
	 * When the SDK level is below 5 or the device has a camera, shows the photo menu and passes
	 * the chosen index plus 1 as qp, so the first item sends 1. Otherwise NewPostActivity starts
	 * at once with qp 2.
	 */
	public void onAddPhotoClick(){
		PackageManager pm=getPackageManager();
      	if(Integer.parseInt(Build.VERSION.SDK)<5 || Connector.hasSysFeature(pm, "android.hardware.camera")){
      		new AlertDialog.Builder(this)
      		.setItems(getResources().getStringArray(R.array.photo_menu), new DialogInterface.OnClickListener() {
      			public void onClick(DialogInterface dialog, int which) {
      				Intent intent=new Intent(NewsfeedActivity.this, NewPostActivity.class);
      				intent.putExtra("qp", which+1);
      				startActivity(intent);
      			}
      		})
      		.setTitle(R.string.add_photo_title).show();
      		
      	}else{
      		Intent intent=new Intent(this, NewPostActivity.class);
      		intent.putExtra("qp", 2);
      		startActivity(intent);
      	}
	}
	
	/**
	 * Waits for the first location fix. The first callback removes the listener, dismisses the
	 * dialog, sets PlacesActivity's static lat and lon by reflection and starts it; any failure
	 * there shows the error toast. Cancelling the dialog removes the listener.
	 */
	public void onAddPlaceClick(){
		if(!Connector.hasSysFeature(getPackageManager(), "android.hardware.location")){
			Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_SHORT).show();
		}else{
			final ProgressDialog pdlg=new ProgressDialog(NewsfeedActivity.this);
			pdlg.setMessage(getResources().getString(R.string.location_loading));
			pdlg.show();
			final LocationManager locationManager=(LocationManager)getSystemService(Context.LOCATION_SERVICE);
			final LocationListener locationListener=new LocationListener() {
				public void onLocationChanged(Location location) {
					try{
					locationManager.removeUpdates(this);
					pdlg.dismiss();
					Class c=Class.forName("com.syvitix.android.PlacesActivity");
					c.getField("lat").setDouble(null, location.getLatitude());
					c.getField("lon").setDouble(null, location.getLongitude());
					Intent intent=new Intent(NewsfeedActivity.this, c);
					startActivity(intent);
					}catch(Exception x){
						Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_SHORT).show();
					}
				}
			  
				public void onProviderDisabled(String provider) {
				}
			  
				public void onProviderEnabled(String provider) {
				}
			  
				public void onStatusChanged(String provider, int status, Bundle extras) {
				}
			};
			// One listener on both GPS and network providers, so whichever reports first is used;
			// 0 and 0 ask for updates with no minimum time or distance.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER , 0, 0, locationListener);
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER , 0, 0, locationListener);
		    pdlg.setOnCancelListener(new DialogInterface.OnCancelListener(){
				public void onCancel(DialogInterface dg) {
					locationManager.removeUpdates(locationListener);
				}
		    });
		}
	}
	
	/**
	 * Starts a fresh load from the top: last_news_time 0 makes dataLoaded() clear the list, the
	 * queues are emptied and loading is set. In feed mode a success writes the raw response and
	 * the current time to the cache directory on a background thread; comments mode requests 20
	 * posts with last comments and caches nothing.
	 */
	public void update(){
		updateStartTime=System.currentTimeMillis();
		last_news_time=0;
		queuedViews.removeAllElements();
		queuedEntries.removeAllElements();
		loading=true;
		if(!displayComments){
			if(firstupdate){
				// On the first news load with a cache file present, the cached JSON is shown and
				// no network request is made, unless the file cannot be read. Fresh data comes only
				// from a later refresh.
				final File cacheFile=new File(getCacheDir(), "news.json");
				if(cacheFile.exists()){
					((ViewGroup)findViewById(R.id.news_container)).removeAllViews();
					new Thread(new Runnable(){
						public void run(){
							try{
								FileInputStream in=new FileInputStream(cacheFile);
								byte[] buffer=new byte[(int)cacheFile.length()];
								in.read(buffer);
								String _json=new String(buffer, "UTF-8");
								in.close();
								final JSONObject obj=(JSONObject)(new JSONTokener(_json)).nextValue();
								runOnUiThread(new Runnable(){
									public void run(){
										// Here dataLoaded() runs on the UI thread.
										dataLoaded(obj, true);
									}
								});
								// Cleared as soon as the JSON is parsed, before the timestamp is
								// read, so a missing timestamp file does not cause a network
								// reload.
								loading=false;
								File f=new File(getCacheDir(), "news_last_update");
								DataInputStream iin=new DataInputStream(new FileInputStream(f));
								final long lt=iin.readLong();
								iin.close();
								((UpdatableScrollView)findViewById(R.id.news_scrollview)).lastUpdated=lt;
								
							}catch(Exception x){}
							// With firstupdate now false, the update() below goes straight to the
							// network.
							firstupdate=false;
							// An unreadable cache file leaves loading set: the feed then comes from the network.
							if(loading)
								update();
						}
					}).start();
					return;
				}
				// With no cache file, the first network page already counts as a later load, so it
				// clears and refills the SQLite table and notifies the widget.
				firstupdate=false;
			}
			
			new APIRequest("newsfeed.get")
			.param("count", "20")
			.param("filters", "post")
			.handler(new APIHandler(){
				public void success(final JSONObject _res) {
					dataLoaded(_res, true);
					// Cleared after dataLoaded() returns, while its view changes may still be
					// waiting on the UI thread.
					loading=false;
					// Write errors are ignored and leave the previous cache files in place.
					new Thread(new Runnable(){
						public void run(){
							try{
							File f=new File(getCacheDir(), "news.json");
							if(!f.exists())
								f.createNewFile();
							FileOutputStream out=new FileOutputStream(f);
							out.write(_res.toString().getBytes("UTF-8"));
							out.close();
							f=new File(getCacheDir(), "news_last_update");
							if(!f.exists())
								f.createNewFile();
							DataOutputStream oout=new DataOutputStream(new FileOutputStream(f));
							oout.writeLong(System.currentTimeMillis());
							oout.close();
							}catch(Exception x){}
						}
					}).start();
				}
				// Ends a running pull refresh, clears loading and shows the error toast, all on
				// the UI thread.
				public void fail(int ecode, String emsg) {
					runOnUiThread(new Runnable(){
						public void run(){
							if(refreshingByPull){
								((UpdatableScrollView)findViewById(R.id.news_scrollview)).refreshDone();
								refreshingByPull=false;
							}
							loading=false;
							Toast.makeText(NewsfeedActivity.this, getResources().getString(R.string.err_text), Toast.LENGTH_LONG).show();
						}
					});
				}
			}).exec();
		}else{
			new APIRequest("newsfeed.getComments")
			.param("count", "20")
			.param("filters", "post")
			.param("last_comments", "1")
			.handler(new APIHandler(){
				public void success(final JSONObject _res) {
					dataLoaded(_res, true);
					loading=false;
				}
				public void fail(int ecode, String emsg) {
					runOnUiThread(new Runnable(){
						public void run(){
							if(refreshingByPull){
								((UpdatableScrollView)findViewById(R.id.news_scrollview)).refreshDone();
								refreshingByPull=false;
							}
							loading=false;
							Toast.makeText(NewsfeedActivity.this, getResources().getString(R.string.err_text), Toast.LENGTH_LONG).show();
						}
					});
				}
			}).exec();
		}
	}

	/**
	 * Called by the scroll view when it wants more rows: shows the whole preloaded queue at once,
	 * or, if the queue is empty, marks an underflow so the next preload result is shown directly.
	 * Either way it starts another preload.
	 */
	public void onUpdate() {
		Log.d("vk", "on update "+queuedViews.size());
		if(queuedViews.size()>0){
			addViews(queuedViews, false);
			// addViews() has copied these rows into views, so clearing the queues does not take
			// them off the screen.
			queuedViews.removeAllElements();
			queuedEntries.removeAllElements();
			((UpdatableScrollView)findViewById(R.id.news_scrollview)).canUpdate=true;
		}else{
			queueUnderflow=true;
			Log.d("vk", "QUEUE UNDERFLOW");
		}
		preload();
	}
	
	/**
	 * Requests 10 posts older than the last loaded one. With last_news_time 1000000, end_time is
	 * 999999 and start_time 913600. The result goes through dataLoaded() with isUpdate equal to
	 * queueUnderflow, and after an underflow one more page is fetched to fill the queue again.
	 */
	public void preload(){
		if(preloading) return;
		preloading=true;
		if(!displayComments){
			new APIRequest("newsfeed.get")
			.param("count", "10")
			.param("filters", "post")
			.param("end_time", last_news_time-1)
			.param("start_time", last_news_time-86400)
			.handler(new APIHandler(){
				public void fail(int ecode, String emsg) {
					preloading=false;
				}
				public void success(JSONObject _res) {
					Log.d("vk", "Loaded; u="+queueUnderflow);
					dataLoaded(_res, queueUnderflow);
					preloading=false;
					if(queueUnderflow){
						queueUnderflow=false;
						preload();
					}
				}
			}).exec();
		}else{
			new APIRequest("newsfeed.getComments")
			.param("count", "10")
			.param("filters", "post")
			.param("last_comments", "1")
			.param("end_time", last_news_time-1+"")
			.param("start_time", last_news_time-86400+"")
			.handler(new APIHandler(){
				public void fail(int ecode, String emsg) {
					preloading=false;
				}
				public void success(JSONObject _res) {
					Log.d("vk", "Loaded; u="+queueUnderflow);
					dataLoaded(_res, queueUnderflow);
					preloading=false;
					if(queueUnderflow){
						queueUnderflow=false;
						preload();
					}
				}
			}).exec();
		}
		
	}

	/**
	 * Marks the refresh so the handlers call refreshDone(), then reloads from the top.
	 */
	public void onRefresh() {
		refreshingByPull=true;
		((UpdatableScrollView)findViewById(R.id.news_scrollview)).canUpdate=true;
		update();
	}

	/**
	 * Loads images for rows that overlap the band from one height above top to two heights below
	 * it, and frees the rest. With top 1000 and height 500, a row spanning 400 to 600 is loaded
	 * (bottom 600 > 500, top 400 < 2000), and a row starting at 2100 is cleared.
	 */
	public void onScrollEnd(int top, int height) {
		ImageLoader loader=new ImageLoader();
		for(NewsItemView v:views){
			if((v.getTop()>top-height || v.getTop()+v.getHeight()>top-height) && v.getTop()<top+2*height)
				v.addToLoader(loader);
			else
				v.removeImages();
		}
		loader.start();
		// Kept so removeImages() can cancel it.
		imgLoaders.add(loader);
	}
	
	/**
	 * Frees every row image and cancels every started loader; removedImgs tells onResume() to
	 * bring them back.
	 */
	public void removeImages(){
		removedImgs=true;
		for(NewsItemView v:views)
			v.removeImages();
		for(ImageLoader l:imgLoaders){
			l.cancel();
		}
		imgLoaders.clear();
	}
	
	/**
	 * postScrollEnd() is called on the scroll view whose scroll-end listener is this activity's
	 * onScrollEnd().
	 */
	public void restoreImages(){
		removedImgs=false;
		((OverScrollView)findViewById(R.id.news_scrollview)).postScrollEnd();
	}
	
	public void updateDates(){
		for(int i=0;i<views.size();i++)
			views.elementAt(i).updateDate();
	}
	
	/**
	 * Refreshes row dates, restores images dropped by onClick(), and hands the player service each
	 * audio view that matches its current oid and aid.
	 */
	public void onResume(){
		super.onResume();
		updateDates();
		if(removedImgs)
			restoreImages();
		if(AudioPlayerService.sharedInstance!=null){
			for(int i=0;i<views.size();i++){
				// A child with id 10, when present, is cast to AudioAttachView.
				View _v=views.elementAt(i).findViewById(10);
				if(_v!=null){
					AudioAttachView v=(AudioAttachView)_v;
					if(v.oid==AudioPlayerService.sharedInstance.getOid() && v.id==AudioPlayerService.sharedInstance.getAid())
						AudioPlayerService.sharedInstance.addAttachView(v);
				}
			}
		}
	}
	
	public void onPause(){
		super.onPause();
		findViewById(R.id.title_text_view).setOnClickListener(null);
	}
	
	/**
	 * Updates every row whose owner and post IDs both match, so a post shown twice changes in both
	 * places.
	 */
	public void setNumLikes(int uid, int pid, int newVal){
		for(NewsItemView nv:views){
			if(uid==nv.e.ownerID && pid==nv.e.postID){
				nv.e.numLikes=newVal;
				nv.updateLikes();
			}
		}
	}
	
	public void showProgressbar(){
		findViewById(R.id.news_progress).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Hides the spinner, stretches the scroll content and container to full size and centres the
	 * message; addViews() puts the gravity back when it clears.
	 */
	public void showText(String text){
		findViewById(R.id.news_progress).setVisibility(View.GONE);
		LinearLayout cont=(LinearLayout) findViewById(R.id.news_container);
		TextView tv=new TextView(this);
		tv.setText(text);
		tv.setTextSize(17);
		tv.setTextColor(0x77000000);
		tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		findViewById(R.id.news_scroll).setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		cont.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		cont.setGravity(Gravity.CENTER);
		cont.addView(tv);
	}
	
	/**
	 * Ignored while a first page loads. Tapping the active tab scrolls to the top; the other tab
	 * switches mode, clears the rows, shows the spinner and reloads through update().
	 */
	public void switchTab(int tid){
		if(loading) return;
		if(displayComments==(tid==1)){
			((ScrollView)findViewById(R.id.news_scrollview)).smoothScrollTo(0, 0);
			return;
		}
		tBtn1.setSelected(tid==0);
		tBtn2.setSelected(tid==1);
		displayComments=tid==1;
		((LinearLayout)findViewById(R.id.news_container)).removeAllViews();
		showProgressbar();
		update();
	}
	
	/**
	 * Opens the database named cache at version 1 and creates the news table that writeToSQLite()
	 * fills; as an inner class it can use the activity's application context.
	 */
	public class CacheOpenHelper extends SQLiteOpenHelper{
		public CacheOpenHelper(){
			super(getApplicationContext(), "cache", null, 1);
		}
		public void onCreate(SQLiteDatabase db){
			db.execSQL("CREATE TABLE `news` (pid int, uid int, text text, time int, likes int, is_liked bool, comments int, username varchar(150) not null, userphoto varchar(200) not null, retweed_uid int, retweet_username varchar(150), attach_type int, attachment blob)");
		}
		public void onUpgrade(SQLiteDatabase db, int ov, int nv){}
	}
	
}
