/*
 * Shows a scrolling wall of posts: the signed-in user's own wall when wallID is 0, a user's when
 * it is positive and a group's when it is negative. onCreate reads the id and builds the list
 * controls, then loadInfo fetches the owner's header data and calls loadPosts, which fetches ten
 * posts at a time from offset, blocking its thread, and hands them to loaded on the UI thread.
 * views and entries are parallel vectors, kept index for index; loaded appends to both, and once
 * the list grows long it detaches older views, leaving null slots that onScrollChanged fills again
 * when the user scrolls back up. onScrollEnd decides which rows load or drop their images, and
 * pause and resume release and restore them.
 */
package com.syvitix.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.syvitix.android.api.Group;
import com.syvitix.android.api.GroupsGetById;

import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own click listener for post rows, as the load-more listener (onUpdate), as the
 * scroll listener that reattaches detached rows, and as the scroll-end listener that drives image
 * loading.
 */
public class WallActivity extends CustomTitleActivity implements OnClickListener, UpdatableScrollView.OnUpdateListener, UpdatableScrollView.OnScrollListener, OverScrollView.OnScrollEndListener{
	
	/**
	 * wallID selects the wall (0 own, positive user, negative group); offset counts the posts
	 * taken from the server so far and is the offset of the next page.
	 */
	int wallID=0, offset=0;
	/**
	 * Index i here always matches index i of entries; a null slot marks a row whose view is
	 * detached from the layout while its entry is kept.
	 */
	Vector<NewsItemView> views=new Vector<NewsItemView>();
	Vector<NewsEntry> entries=new Vector<NewsEntry>();
	boolean loaded=false;
	boolean refreshingByPull=false;
	ProgressBar progressbar;
	LinearLayout loadMoreBar;
	/**
	 * Trimming in loaded starts at MAX_ENTRIES-100 = 200 entries and keeps the last
	 * MAX_ENTRIES-150 = 150 rows attached.
	 */
	final int MAX_ENTRIES=300;
	/**
	 * Index of the first attached row in views, so layout child 0 is views[estart]; everything
	 * before it is a null slot.
	 */
	int estart=0;
	/**
	 * Stack of the pixel heights removed by each trim in loaded; onScrollChanged pops the last one
	 * to scroll back by it.
	 */
	Vector<Integer> removedH=new Vector<Integer>();
	boolean removedImgs=false, writeBtnAdded=false;
	/**
	 * Every loader started by onScrollEnd, held so removeImages can cancel them all.
	 */
	Vector<ImageLoader> imgLoaders=new Vector<ImageLoader>();
	/**
	 * Filled by userDataLoaded; loadPosts uses them as the author name and photo of posts on a
	 * group wall.
	 */
	String wallOwnerName, wallOwnerPhoto;
	Group wallGroup;
	
	private static final int REQUEST_VIEW_POST=5849;
	
	/**
	 * Polls every 100 ms until the signed-in user's name is known, then fills the header; it keeps
	 * polling while the photo bitmap is still missing, so the photo appears once it arrives.
	 */
	private void setUserInfo(){
		if(Connector.myName==null || Connector.myName.length()==0){
			findViewById(R.id.wall_user_photo).postDelayed(new Runnable(){
				public void run(){
					setUserInfo();
				}
			}, 100);
			return;
		}
		((TextView)findViewById(R.id.wall_user_name)).setText(Connector.myName);
		((TextView)findViewById(R.id.wall_user_status)).setText(Connector.myStatus);
		if(Connector.myPhotoBitmap!=null)
			((ImageView)findViewById(R.id.wall_user_photo)).setImageBitmap(Connector.myPhotoBitmap);
		if(Connector.myPhotoBitmap==null || Connector.myName==null || Connector.myName.length()==0){
			findViewById(R.id.wall_user_photo).postDelayed(new Runnable(){
				public void run(){
					setUserInfo();
				}
			}, 100);
		}
	}
	
	/**
	 * Ignored during a pull refresh, since that reply clears the list. Only inserts when a list
	 * already exists. The old first view loses its first-item background; while the top views
	 * are detached, the post joins them and shows once scrolled back to.
	 */
	public void addPostAtTop(final NewsEntry e){
		if(refreshingByPull)
			return;
		runOnUiThread(new Runnable(){
			public void run(){
				ViewGroup scroll=(ViewGroup)findViewById(R.id.wall_scroll);
				// The top rows are detached here; inserting a null slot and bumping estart keeps
				// estart pointing at the same first attached row after the shift.
				if(views.size()>0 && views.elementAt(0)==null){
					views.add(0, null);
					entries.add(0, e);
					estart++;
				}else if(views.size()>0){
					// The former first row swaps its first-item background for the normal one
					// before the new row takes position 0.
					views.elementAt(0).setBackgroundResource(R.drawable.highlight);
					NewsItemView v=(NewsItemView)View.inflate(WallActivity.this, R.layout.news_item, null);
					v.showDateAgo=false;
					v.setData(e);
					v.setTag(e);
					v.setBackgroundResource(R.drawable.highlight_first);
					v.setOnClickListener(WallActivity.this);
					scroll.addView(v, 0);
					views.add(0, v);
					entries.add(0, e);
				}
				((OverScrollView)findViewById(R.id.wall_scrollview)).postScrollEnd();
			}
		});
	}
	
	/**
	 * Decodes the bytes once and sets the same bitmap on every row whose entry has this user id;
	 * entries and views share indexes, so i finds the matching row.
	 */
	public void imageLoaded(int uid, byte[] img){
		if(img==null)
			return;
		Bitmap b=BitmapFactory.decodeByteArray(img, 0, img.length);
		for(int i=0;i<entries.size(); i++){
			if(entries.elementAt(i).userID==uid){
				((ImageView)views.elementAt(i).findViewById(R.id.user_photo)).setImageBitmap(b);
			}
		}
	}
	
	 /**
	  * A user wall runs one execute script returning the profile (p) and status text (s); a group
	  * wall looks up the group by its positive id and reports it as postable and offline with an
	  * open or closed label as status. Both call loadPosts only after userDataLoaded, so the owner
	  * name and photo are set first; the own wall skips the header fetch.
	  */
	 public void loadInfo(){
		 if(wallID!=0){
			 if(wallID>0){
				 APIRequest req=new APIRequest("execute")
				 	.param("code", "return {p:API.getProfiles({uids:"+wallID+",fields:\""+(Connector.displayDensity>1.0f ?"photo_medium_rec" : "photo_rec")+",can_post,online\"})[0],s:API.status.get({uid:"+wallID+"}).text};");
				 req.handler(new APIRequest.APIHandler(){
						public void success(JSONObject r){
							try{
								String name=r.getJSONObject("response").getJSONObject("p").getString("first_name")+" "+r.getJSONObject("response").getJSONObject("p").getString("last_name");
								String photo=r.getJSONObject("response").getJSONObject("p").getString(Connector.displayDensity>1.0f ?"photo_medium_rec" : "photo_rec");
								String status=r.getJSONObject("response").getString("s");
								boolean canPost=r.getJSONObject("response").getJSONObject("p").getInt("can_post")==1;
								boolean online=r.getJSONObject("response").getJSONObject("p").getInt("online")==1;
								userDataLoaded(name, status, photo, canPost, online);
								loadPosts();
							}catch(Exception x){}
						}
					}).exec();
			 }else{
				 new GroupsGetById(new int[]{-wallID})
				 	.setCallback(new GroupsGetById.Callback(){
				 		public void success(Group[] gs){
				 			wallGroup=gs[0];
				 			userDataLoaded(wallGroup.name, getResources().getString(wallGroup.isClosed ? R.string.closed_group : R.string.open_group), wallGroup.photo, true, false);
				 			loadPosts();
				 		}
				 		public void fail(int ecode, String emsg){}
				 	})
				 	.exec(this);
			 }
		 }else{
			 loadPostsAsync();
		 }
	 }
	 
	 /**
	  * Blocks on Connector.sendApiRequest, so callers run it off the UI thread as loadPostsAsync
	  * does. Names and photos are keyed by owner id, positive for users and negative for groups,
	  * so NewsEntry can look up authors and reposted owners in one map.
	  */
	 public void loadPosts(){
		 final HashMap<Integer, String> names=new HashMap<Integer, String>();
		 final HashMap<Integer, String> photos=new HashMap<Integer, String>();
		 APIRequest req=new APIRequest("execute")
		 	.param("code", ("var w=API.wall.get({offset: "+offset+
		 			", count: 10"+
		 			", owner_id: "+((wallID==0) ? Connector.uid : wallID)+
		 			"});"+
		 			"var p=API.getProfiles({uids:w@.from_id,fields:\""+(Connector.displayDensity>1.0f ?"photo_medium_rec" : "photo_rec")+"\"});"+
		 			"var p2=API.getProfiles({uids:w@.copy_owner_id,fields:\""+(Connector.displayDensity>1.0f ?"photo_medium_rec" : "photo_rec")+"\"});"+
		 			"return {items: w, profiles: p, profiles2: p2};"));
		 JSONObject r=Connector.sendApiRequest(req);
		 final Vector<NewsEntry> newEntries=new Vector<NewsEntry>();
		 if(r!=null){
			 try{
				 if(r.has("response") && r.getJSONObject("response").optJSONArray("items")!=null){
					 JSONArray items=r.getJSONObject("response").getJSONArray("items");
					 JSONArray profiles=r.getJSONObject("response").optJSONArray("profiles");
					 JSONArray profiles2=r.getJSONObject("response").optJSONArray("profiles2");
					 if(profiles!=null){
						 for(int i=0;i<profiles.length();i++){
							 JSONObject o=profiles.getJSONObject(i);
							 names.put(o.getInt("uid"), o.getString("first_name")+" "+o.getString("last_name"));
							 photos.put(o.getInt("uid"), o.getString(Connector.displayDensity>1.0f ?"photo_medium_rec" : "photo_rec"));
						 }
					 }
					 if(profiles2!=null){
						 for(int i=0;i<profiles2.length();i++){
							 JSONObject o=profiles2.getJSONObject(i);
							 names.put(o.getInt("uid"), o.getString("first_name")+" "+o.getString("last_name"));
							 photos.put(o.getInt("uid"), o.getString(Connector.displayDensity>1.0f ?"photo_medium_rec" : "photo_rec"));
						 }
					 }
					 final Vector<Integer> gids=new Vector<Integer>();
					 // Element 0 of items is the total count, so posts start at index 1; a
					 // negative copy_owner_id is a group, collected once each as a positive id.
					 for(int i=1;i<items.length();i++){
						 if(items.getJSONObject(i).has("copy_owner_id") && items.getJSONObject(i).getInt("copy_owner_id")<0){
							 if(!gids.contains(-items.getJSONObject(i).getInt("copy_owner_id")))
								 gids.add(-items.getJSONObject(i).getInt("copy_owner_id"));
						 }
					 }
					 // Group names are extra; a failure here is swallowed so the posts still load
					 // without them.
					 try{
						 if(gids.size()>0){
							 APIRequest groupReq=new APIRequest("getGroupsFull");
							 String gs="";
							 for(int i=0;i<gids.size();i++)
								 gs+=gids.elementAt(i)+(i==gids.size()-1 ? "" : ",");
							 groupReq.params.put("gids", gs);
							 JSONArray r2=Connector.sendApiRequest(groupReq).getJSONArray("response");
							 for(int i=0;i<r2.length();i++){
								 // Stored under the negated gid so the key matches the negative
								 // copy_owner_id in the posts.
								 names.put(-r2.getJSONObject(i).getInt("gid"), r2.getJSONObject(i).getString("name"));
							 }
						 }
					 }catch(Exception x){}
					 if(wallID<0){
						 names.put(wallID, wallOwnerName);
						 photos.put(wallID, wallOwnerPhoto);
					 }
					 // total is the wall's full post count from element 0, not the size of this
					 // page.
					 final int total=items.getInt(0);
					 for(int i=1;i<items.length();i++){
						 JSONObject o=items.getJSONObject(i);
						 NewsEntry e=new NewsEntry(o, names, photos, "from_id", "id");
						 // Every entry is tagged with this wall's id, which is 0 on the own wall.
						 e.ownerID=wallID;
						 newEntries.add(e);
					 }
					 runOnUiThread(new Runnable(){
						 public void run(){
							 loaded(newEntries, total);
						 }
					 });
				 }
			 }catch(Exception x){
			 }
		 }
	 }

	public void loadPostsAsync(){
		new Thread(new Runnable(){
			public void run(){
				loadPosts();
			}
		}).start();
	}
	
	/**
	 * Runs on the UI thread. A pull refresh first clears the list, since onRefresh reset offset to
	 * 0. An empty first page shows the empty label; an empty later page only drops the load-more
	 * bar.
	 */
	public void loaded(Vector<NewsEntry> newEntries, int total){
		ViewGroup scroll=(ViewGroup)findViewById(R.id.wall_scroll);
		if(refreshingByPull){
			refreshingByPull=false;
			((UpdatableScrollView)findViewById(R.id.wall_scrollview)).refreshDone();
			scroll.removeAllViews();
			views.clear();
			entries.clear();
		}
		if(newEntries.size()==0 && offset==0){
			findViewById(R.id.wall_empty_label).setVisibility(View.VISIBLE);
			((FrameLayout)findViewById(R.id.wall_overlay)).removeView(progressbar);
			return;
		}
		findViewById(R.id.wall_empty_label).setVisibility(View.GONE);
		if(offset>0 && newEntries.size()==0){
			if(scroll.indexOfChild(loadMoreBar)!=-1)
				scroll.removeView(loadMoreBar);
			return;
		}
		if(offset==0)
			((FrameLayout)findViewById(R.id.wall_overlay)).removeView(progressbar);
		hideProgress();
		Vector<View> newViews=new Vector<View>();
		Vector<ImageView> photos=new Vector<ImageView>();
		Vector<String> photoURLs=new Vector<String>();
		Vector<Long> photoLives=new Vector<Long>();
		if(scroll.indexOfChild(loadMoreBar)!=-1)
			scroll.removeView(loadMoreBar);
		for(int i=0;i<newEntries.size();i++){
			NewsEntry e=newEntries.elementAt(i);
			NewsItemView v=(NewsItemView)View.inflate(this, R.layout.news_item, null);
			v.showDateAgo=false;
			v.setData(e);
			v.setTag(e);
			photos.add((ImageView)v.findViewById(R.id.user_photo));
			v.findViewById(R.id.user_photo).setTag(e.userPhotoURL);
			// Only the very first row of the whole list gets the first-item background.
			if(views.size()==0)
				v.setBackgroundResource(R.drawable.highlight_first);
			scroll.addView(v);
			v.setOnClickListener(this);
			newViews.add(v);
			views.add(v);
			entries.add(e);
		}
		// Compares total with this page's size, e.g. total 25: pages of 10, 10 and 5 each add the
		// bar, and the bar stays until a later page comes back empty and removes it.
		if(total>newEntries.size()){
			scroll.addView(loadMoreBar);
		}
		if(loaded)
			hideProgress();
		loaded=true;
		// Advanced only after the rows are added, so the next request continues where this page
		// ended.
		offset+=newEntries.size();
		if(total>newEntries.size())
			((UpdatableScrollView)findViewById(R.id.wall_scrollview)).canUpdate=true;
		
		// Detach older item views to keep the list short, remembering the height they took
		if(entries.size()>=(MAX_ENTRIES-100)){
			int h=0;
			// Detaches rows from size-200 up to size-150, skipping ones already null. E.g. at 200
			// entries rows 0 to 49 go and estart becomes 50; at 210 entries only rows 50 to 59 are
			// new, and estart becomes 60.
			for(int i=entries.size()-(MAX_ENTRIES-100);i<entries.size()-(MAX_ENTRIES-150);i++){
				if(views.elementAt(i)==null)
					continue;
				scroll.removeView(views.elementAt(i));
				// Adds the height each row had before removal; scrolling up by the total keeps the
				// visible rows where they were on screen.
				h+=views.elementAt(i).getHeight();
				views.setElementAt(null, i);
			}
			estart=entries.size()-(MAX_ENTRIES-150);
			removedH.add(h);
			Log.d("vk", "h="+h+", s="+(entries.size()-(MAX_ENTRIES-100))+", e="+(entries.size()-(MAX_ENTRIES-150)));
			int sy=((UpdatableScrollView)findViewById(R.id.wall_scrollview)).getScrollY();
			((UpdatableScrollView)findViewById(R.id.wall_scrollview)).scrollTo(0, sy-h);
		}
		
		((OverScrollView)findViewById(R.id.wall_scrollview)).postScrollEnd();
	}
	
	@Override
	protected void onActivityResult(int req, int res, Intent data){
		if(req==REQUEST_VIEW_POST){
			if(res==WallViewActivity.RESULT_POST_DELETED){
				int pid=data.getIntExtra("postID", 0);
				for(int i=0;i<entries.size();i++){
					if(entries.elementAt(i).postID==pid){
						entries.remove(i);
						View v=views.remove(i);
						((ViewGroup)findViewById(R.id.wall_scroll)).removeView(v);
						break;
					}
				}
			}
		}
	}
	
	@Override
	public void onCreate(Bundle bundle){
		super.onCreate(bundle);
		Intent intent=getIntent();
		Uri uri=intent.getData();
		// The wall id comes from an id query parameter, else from the data1 column of a content
		// URI's first row, else from the wall_id extra; only the last path can mark the activity
		// as living in a tab.
		if(uri!=null && uri.getQueryParameter("id")!=null){
			wallID=Integer.parseInt(uri.getQueryParameter("id"));
		}else if(uri!=null && uri.getScheme().equals("content")){
			try{
				Cursor c=getContentResolver().query(uri, new String[]{"data1"}, null, null, null);
				c.moveToFirst();
				wallID=c.getInt(c.getColumnIndex("data1"));
			}catch(Exception x){
				Log.w("vk", x);
			}
		}else{
			wallID=getIntent().getIntExtra("wall_id", 0);
			if(wallID==0)
				inTab=true;
		}
		setContentView(R.layout.wall);
		impl.initGlobal();
		// The own wall keeps its header and posts without a target uid; other walls hide the
		// header until userDataLoaded shows it and pass their id to NewPostActivity.
		if(wallID==0){
			setUserInfo();
			((EditText)findViewById(R.id.wall_add_post)).setHint(getResources().getString(R.string.whats_new));
			findViewById(R.id.wall_add_post).setOnClickListener(new OnClickListener(){
				public void onClick(View v){
					startActivity(new Intent(WallActivity.this, NewPostActivity.class));
				}
			});
		}else{
			findViewById(R.id.wall_header).setVisibility(View.GONE);
			((EditText)findViewById(R.id.wall_add_post)).setHint(getResources().getString(R.string.msg_hint));
			findViewById(R.id.wall_add_post).setOnClickListener(new OnClickListener(){
				public void onClick(View v){
					Intent intent=new Intent(WallActivity.this, NewPostActivity.class);
					intent.putExtra("uid", wallID);
					startActivity(intent);
				}
			});
		}
		((TextView)findViewById(R.id.wall_user_name)).setSelected(true);
		
		((OverScrollView)findViewById(R.id.wall_scrollview)).onScrollEndListener=this;
		
		progressbar=new ProgressBar(this);
		progressbar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
		FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		progressbar.setLayoutParams(lp);
		((FrameLayout)findViewById(R.id.wall_overlay)).addView(progressbar);
		
		findViewById(R.id.wall_add_photo).setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				onAddPhotoClick();
			}
		});
		
		// The zero-sized pull-to-refresh view and top bar receive fixed ids 5 and 6 and are added
		// before the scroll view's init runs.
		View refresh=View.inflate(this, R.layout.pull_to_refresh, null);
		refresh.setId(5);
		refresh.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
		refresh.setBackgroundColor(0xFFEAEAEA);
		((ViewGroup)findViewById(R.id.wall_scroll_inner)).addView(refresh, 0);
		View topBar=new View(this);
		topBar.setId(6);
		topBar.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
		((ViewGroup)findViewById(R.id.wall_scroll_inner)).addView(topBar);
		
		((OverScrollView)findViewById(R.id.wall_scrollview)).init();
		
		loadMoreBar=new LinearLayout(this);
		loadMoreBar.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
		ProgressBar pb=new ProgressBar(this);
		pb.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
		pb.setLayoutParams(new LinearLayout.LayoutParams((int)(20*Connector.displayDensity), (int)(20*Connector.displayDensity)));
		// Sizes scale by density, e.g. at 1.5 the bar is 45 px tall with a 30 px spinner.
		loadMoreBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int)(30*Connector.displayDensity)));
		loadMoreBar.addView(pb);
		
		((UpdatableScrollView)findViewById(R.id.wall_scrollview)).updateViewHeight=(int)(20*Connector.displayDensity);
		((UpdatableScrollView)findViewById(R.id.wall_scrollview)).listener=this;
		((UpdatableScrollView)findViewById(R.id.wall_scrollview)).scrollListener=this;

		if(inTab)
			Connector.wallActivity=this;
		loadInfo();
		// Users and the own wall open a profile from the info panel (uid 0 for the own wall);
		// groups hide the profile button.
		if(wallID>=0)
			findViewById(R.id.wall_info_panel).setOnClickListener(new OnClickListener(){
				public void onClick(View v){
					Intent pintent=new Intent(WallActivity.this, ProfileActivity.class);
					pintent.putExtra("uid", wallID);
					startActivity(pintent);
				}
			});
		else
			findViewById(R.id.wall_profile_btn).setVisibility(View.GONE);
	}

	/**
	 * The title tap listener is only active while resumed; images are released 300 ms after
	 * pausing, and removeImages sets removedImgs for onResume.
	 */
	public void onPause(){
		super.onPause();
		findViewById(R.id.title_text_view).setOnClickListener(null);
		findViewById(R.id.wall_user_name).postDelayed(new Runnable(){
			public void run(){
				removeImages();
			}
		}, 300);
	}

	/**
	 * Resetting offset makes the fetch start at the top, and refreshingByPull makes loaded replace
	 * the list rather than append to it.
	 */
	public void onRefresh(){
		offset=0;
		refreshingByPull=true;
		loadPostsAsync();
	}

	public void onResume(){
		super.onResume();
		findViewById(R.id.title_text_view).setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				((ScrollView)findViewById(R.id.wall_scrollview)).smoothScrollTo(0, 0);
			}
		});
		if(AudioPlayerService.sharedInstance!=null){
			for(int i=0;i<views.size();i++){
				if(views.elementAt(i)==null)
					continue;
				// Child id 10 is the audio attachment view of a row; one matching the track the
				// player currently holds is registered with the player again.
				View att=views.elementAt(i).findViewById(10);
				if(att==null)
					continue;
				AudioAttachView a=(AudioAttachView)att;
				if(a.oid==AudioPlayerService.sharedInstance.getOid() && a.id==AudioPlayerService.sharedInstance.getAid()){
					AudioPlayerService.sharedInstance.addAttachView(a);
				}
			}
		}
		if(removedImgs)
			restoreImages();
	}
	
	/**
	 * Near the top with detached entries, this inflates the up to 50 entries before estart again,
	 * drops 50 posts from the end, so that they load again from there, and after 500 ms scrolls
	 * back down by the most recently stored height.
	 */
	public void onScrollChanged(int y){
		if(y<=findViewById(R.id.wall_header).getHeight() && estart>0){
			int oe=estart;
			estart=Math.max(0, estart-50);
			ViewGroup scroll=(ViewGroup)findViewById(R.id.wall_scroll);
			// Rows come back in index order at child position i-estart, which puts them before the
			// row at the old estart.
			for(int i=estart;i<oe;i++){
				NewsItemView v=(NewsItemView)View.inflate(WallActivity.this, R.layout.news_item, null);
				v.showDateAgo=false;
				v.setData(entries.elementAt(i));
				v.setTag(entries.elementAt(i));
				v.setOnClickListener(WallActivity.this);
				scroll.addView(v, i-estart);
				views.setElementAt(v, i);
			}
			// Each pass removes at the same index as the vector shrinks, so exactly the last 50
			// rows and entries go; offset drops by 50 so a later load fetches those posts again.
			for(int i=views.size()-50;i<views.size();){
				scroll.removeView(views.remove(i));
				entries.remove(i);
			}
			offset-=50;
			((UpdatableScrollView)findViewById(R.id.wall_scrollview)).canUpdate=true;
			((OverScrollView)findViewById(R.id.wall_scrollview)).postScrollEnd();
			if(removedH.size()>0){
				final int sh=removedH.remove(removedH.size()-1);
				Log.d("vk", "sh"+sh);
				findViewById(R.id.wall_scrollview).postDelayed(new Runnable(){
					public void run(){
						((UpdatableScrollView)findViewById(R.id.wall_scrollview)).scrollBy(0, sh);
					}
				}, 500);
			}
		}
	}
	
	/**
	 * Loads images for rows whose bottom lies below scroll-viewportHeight and whose top lies above
	 * scroll+2×viewportHeight, and clears all other rows. E.g. scroll 1000 and viewport 800 load
	 * rows ending below 200 and starting above 2600.
	 */
	public void onScrollEnd(int scroll, int viewportHeight){
		ImageLoader loader=new ImageLoader();
		for(NewsItemView v:views){
			if(v==null)
				continue;
			if(v.getTop()>scroll-viewportHeight || v.getTop()+v.getHeight()>scroll-viewportHeight)
				if(v.getTop()<viewportHeight*2+scroll)
					v.addToLoader(loader);
				else
					v.removeImages();
			else
				v.removeImages();
		}
		loader.start();
		imgLoaders.add(loader);
	}
	
	/**
	 * Called by the scroll view to fetch the next page from offset.
	 */
	public void onUpdate(){
		loadPostsAsync();
	}
	
	public void onAddPhotoClick(){
		PackageManager pm=getPackageManager();
		// With SDK 5 or later and no camera, the menu is skipped and qp 2 is sent, the value the
		// menu's second item would pass; otherwise menu position which is sent as which+1.
		if(Integer.parseInt(Build.VERSION.SDK)>=5 && !Connector.hasSysFeature(pm, "android.hardware.camera")){
			Intent intent=new Intent(this, NewPostActivity.class);
			intent.putExtra("uid", wallID);
			intent.putExtra("qp", 2);
			startActivity(intent);
		}else{
			new AlertDialog.Builder(this)
				.setItems(getResources().getStringArray(R.array.photo_menu), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						Intent intent=new Intent(WallActivity.this, NewPostActivity.class);
						intent.putExtra("uid", wallID);
						intent.putExtra("qp", which+1);
						startActivity(intent);
					}
				})
				.setTitle(R.string.add_photo_title)
				.show();
		}
	}
	
	/**
	 * Frees images on every attached row and cancels all pending loaders; restoreImages later
	 * calls postScrollEnd so onScrollEnd loads the visible ones again.
	 */
	public void removeImages(){
		removedImgs=true;
		for(NewsItemView v:views){
			if(v!=null)
				v.removeImages();
		}
		for(int i=0;i<imgLoaders.size();i++)
			imgLoaders.elementAt(i).cancel();
		imgLoaders.clear();
	}
	
	public void restoreImages(){
		((OverScrollView)findViewById(R.id.wall_scrollview)).postScrollEnd();
		removedImgs=false;
	}
	
	/**
	 * The name and photo are stored before the UI update is posted, so loadPosts can use them on a
	 * group wall.
	 */
	public void userDataLoaded(final String name, final String status, final String photoURL, final boolean canPost, final boolean online){
		wallOwnerName=name;
		wallOwnerPhoto=photoURL;
		runOnUiThread(new Runnable(){
			public void run(){
				((TextView)findViewById(R.id.wall_user_name)).setText(name);
				if(status.length()>0)
					((TextView)findViewById(R.id.wall_user_status)).setText(status);
				else
					findViewById(R.id.wall_user_status).setVisibility(View.GONE);
				// A wall the user cannot post on has its add-post box emptied and turned into a 1
				// px grey line.
				if(!canPost){
					((ViewGroup)findViewById(R.id.wall_add_post_box)).removeAllViews();
					findViewById(R.id.wall_add_post_box).setBackgroundColor(0xFFBBBBBB);
					findViewById(R.id.wall_add_post_box).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 1));
				}
				findViewById(R.id.wall_online).setVisibility(online ? View.VISIBLE : View.GONE);
				findViewById(R.id.wall_header).setVisibility(View.VISIBLE);
				// The tag is set to the URL before the view is queued in the loader.
				findViewById(R.id.wall_user_photo).setTag(photoURL);
				ImageLoader l=new ImageLoader();
				l.add((ImageView)findViewById(R.id.wall_user_photo), false, 0L);
				l.start();
				// The write-message button is only for other users' walls, and writeBtnAdded keeps
				// later calls from adding it again.
				if(wallID>0 && wallID!=Connector.uid && !writeBtnAdded){
					writeBtnAdded=true;
					TitleBarButton btn=new TitleBarButton(WallActivity.this, null, R.drawable.ic_btn_write);
					addViewAtRight(btn);
					btn.setOnClickListener(new OnClickListener(){
						public void onClick(View v){
							Intent intent=new Intent(WallActivity.this, ChatActivity.class);
							UserProfile profile=new UserProfile();
							profile.uid=wallID;
							profile.fullName=name;
							profile.photo=photoURL;
							intent.putExtra("profile", profile);
							startActivity(intent);
						}
					});
				}
			}
		});
	}

	@Override
	public void onClick(View view){
		Connector.setViewSel(view);
		Intent i=new Intent(this, WallViewActivity.class);
		// Every row's tag is its NewsEntry; group admins also get can_delete, and a deletion
		// returns through onActivityResult.
		i.putExtra("entry", (Parcelable)view.getTag());
		if(wallGroup!=null && wallGroup.isAdmin)
			i.putExtra("can_delete", true);
		startActivityForResult(i, REQUEST_VIEW_POST);
	}
	
}
