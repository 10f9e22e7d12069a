/*
 * Shows pending friend requests in a paged list that grows as the user scrolls, with accept and
 * decline buttons on each row. loadData fetches pages of 20 starting at the current count and
 * appends them to reqs. The adapter binds rows, tagging each row with its uid and keeping
 * visibleIDs and visibleViews current, so late API and image callbacks can find the right row.
 * Button taps set a request's state, call the API, then animate the result and decrement the tab
 * badge counter. Scrolling fetches the next page at the bottom and, after a 300 ms pause, loads
 * photos for the visible range through ListImageLoader. The owner must call loadData, since init
 * only builds the views and leaves the big spinner showing.
 */
package com.syvitix.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitix.android.api.FriendRequest;
import com.syvitix.android.api.FriendsAdd;
import com.syvitix.android.api.FriendsDelete;
import com.syvitix.android.api.FriendsGetRequests;
import com.syvitix.android.ui.ListImageLoader;
import com.syvitix.android.ui.ListImageLoaderAdapter;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class FriendRequestsView extends FrameLayout implements View.OnClickListener, AbsListView.OnScrollListener{
	/**
	 * Every request loaded so far, in page order. It starts empty, so the first loadData asks for
	 * offset 0. Each later page replaces it with a longer array rather than growing it in place.
	 */
	FriendRequest[] reqs=new FriendRequest[0];
	ListView list;
	/**
	 * Every row view the adapter has inflated. Entries are never removed, so it also holds
	 * recycled rows; imageLoaded scans it for the row whose tag matches a uid.
	 */
	private Vector<View> visibleViews=new Vector<View>();
	/**
	 * The uids currently bound to a row. getView removes a recycled row's old uid before adding
	 * the new one, so callbacks can tell whether a request is still on screen.
	 */
	private Vector<Integer> visibleIDs=new Vector<Integer>();
	/**
	 * True while a page request is in flight, so onScroll never starts a second fetch at the same
	 * time.
	 */
	private boolean dataLoading=false;
	private ProgressBar bigProgress;
	private FrameLayout footerView;
	private boolean moreAvailable=false;
	private ListImageLoader imgLoader;
	private TextView noReqsView;
	public FriendRequestsView(Context context) {
		super(context);
		init();
	}
	public FriendRequestsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public FriendRequestsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	/**
	 * Children are added in z-order: the list, then the empty-state text, then the big spinner on
	 * top. The footer spinner stays hidden until a page shows that more remain.
	 */
	private void init(){
		footerView=new FrameLayout(getContext());
		ProgressBar footerProgress=new ProgressBar(getContext());
		footerProgress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
		LayoutParams lp=new LayoutParams(Connector.scale(30), Connector.scale(30));
		lp.gravity=Gravity.CENTER;
		footerProgress.setLayoutParams(lp);
		footerView.setPadding(0, Connector.scale(7), 0, Connector.scale(7));
		footerView.addView(footerProgress);
		footerView.setVisibility(View.GONE);
		list=new ListView(getContext());
		// With a footer present the list wraps the adapter in a HeaderViewListAdapter, and
		// updateList depends on that when it unwraps it.
		list.addFooterView(footerView);
		list.setAdapter(new FriendRequestsAdapter());
		list.setDivider(null);
		list.setCacheColorHint(Color.WHITE);
		list.setVerticalFadingEdgeEnabled(false);
		list.setOnScrollListener(this);
		addView(list);
		// The item id is the request's uid (see getItemId), so a tap opens that user's wall.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Connector.setViewSel(view);
				Intent intent=new Intent(getContext(), WallActivity.class);
				intent.putExtra("wall_id", (int)id);
				getContext().startActivity(intent);
			}
		});
		// This is a first estimate from the long-poll counter, since the first page holds 20. For
		// example, 25 pending gives true. loadData recomputes it after every page.
		moreAvailable=Connector.longPoll.numFriendRequests > 20;
		imgLoader=new ListImageLoader();
		imgLoader.setAdapter(new FriendReqPhotosAdapter());
		
		noReqsView=new TextView(getContext());
		noReqsView.setTextColor(0xff777777);
		noReqsView.setText(R.string.no_friend_requests);
		noReqsView.setTextSize(17);
		noReqsView.setGravity(Gravity.CENTER);
		LayoutParams lp2=new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lp2.gravity=Gravity.CENTER;
		noReqsView.setLayoutParams(lp2);
		noReqsView.setVisibility(View.GONE);
		addView(noReqsView);
		
		bigProgress=new ProgressBar(getContext());
		bigProgress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
		LayoutParams lp3=new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp3.gravity=Gravity.CENTER;
		bigProgress.setLayoutParams(lp3);
		bigProgress.setVisibility(View.VISIBLE);
		addView(bigProgress);
		
	}
	/**
	 * Requests 20 items at offset reqs.length. For example, after 20 are loaded it asks for offset
	 * 20, count 20.
	 */
	public void loadData(){
		dataLoading=true;
		new FriendsGetRequests(reqs.length, 20).setCallback(new FriendsGetRequests.Callback(){
			@Override
			public void success(FriendRequest[] page) {
				bigProgress.setVisibility(View.GONE);
				// The first page simply replaces the empty array. Later pages are copied after the
				// existing ones into a new array of the combined length, e.g. 20 + 7 gives 27.
				if(reqs.length==0)
					reqs=page;
				else{
					FriendRequest[] t=new FriendRequest[reqs.length+page.length];
					System.arraycopy(reqs, 0, t, 0, reqs.length);
					System.arraycopy(page, 0, t, reqs.length, page.length);
					reqs=t;
				}
				updateList();
				// Starts image loading from the first visible row. The count is estimated from the
				// view height at about 85 px per row.
				imgLoader.load(viStart, getHeight()/85);
				dataLoading=false;
				// Recomputed from the server-side counter. For example, a counter of 27 with 27
				// loaded gives false, which hides the footer and stops onScroll from fetching.
				moreAvailable=Connector.longPoll.numFriendRequests>reqs.length;
				footerView.setVisibility(moreAvailable ? View.VISIBLE : View.GONE);
			}
			@Override
			public void fail(int ecode, String emsg) {
				bigProgress.setVisibility(View.GONE);
				dataLoading=false;
			}
		}).exec(FriendRequestsView.this);
	}
	@Override
	public void onClick(View v) {
		// A button's parent is its row, whose tag is the uid that getView set.
		final int uid=(Integer)((View)v.getParent()).getTag();
		// Linear search of the loaded requests for the tapped uid.
		FriendRequest req=null;
		for(FriendRequest r:reqs){
			if(r.profile.uid==uid){
				req=r;
				break;
			}
		}
		// Captured for the callbacks. State 1 is set at once, so if the row is rebound while the
		// call runs, getView keeps the spinner on and the buttons disabled.
		final FriendRequest fReq=req;
		// state: 0 pending, 1 in progress, 2 accepted, 3 declined
		fReq.state=1;
		((View)v.getParent()).findViewById(R.id.friend_req_btn_add).setEnabled(false);
		((View)v.getParent()).findViewById(R.id.friend_req_btn_decline).setEnabled(false);
		((View)v.getParent()).findViewById(R.id.friend_req_progress).setVisibility(View.VISIBLE);
		// The button's tag ("add" or "decline", set in getView) chooses which API call is made.
		if("add".equals(v.getTag().toString())){
			new FriendsAdd(uid, null).setCallback(new FriendsAdd.Callback(){
				@Override
				public void success(int uid_, int result) {
					fReq.state=2;
					// Adds the profile to the shared local friends list as soon as the add
					// succeeds.
					Connector.friends.add(fReq.profile);
					// The row may have been recycled for another request while the call ran.
					// Animate only if it still shows this uid; else the counter drops here.
					if(visibleIDs.contains(uid_) && (Integer)((View)v.getParent()).getTag()==uid_)
						animateStateTransition((View)v.getParent(), true);
					else if(MainActivity.lastInstance!=null)
						MainActivity.lastInstance.setTabBadge(3, --Connector.longPoll.numFriendRequests);
				}
				@Override
				public void fail(int ecode, String emsg) {
					// Resetting to 0 lets getView re-enable the buttons on a later rebind. The row
					// is restored here only if it still shows this uid.
					fReq.state=0;
					Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
					if((Integer)((View)v.getParent()).getTag()==uid){
						((View)v.getParent()).findViewById(R.id.friend_req_btn_add).setEnabled(true);
						((View)v.getParent()).findViewById(R.id.friend_req_btn_decline).setEnabled(true);
						((View)v.getParent()).findViewById(R.id.friend_req_progress).setVisibility(View.GONE);
					}
				}
			}).exec(this);
		}
		// Mirrors the add path but calls FriendsDelete, uses state 3, and leaves the friends list
		// untouched.
		if("decline".equals(v.getTag().toString())){
			new FriendsDelete(uid).setCallback(new FriendsDelete.Callback(){

				@Override
				public void success(int uid_, int result) {
					fReq.state=3;
					if(visibleIDs.contains(uid_) && (Integer)((View)v.getParent()).getTag()==uid_)
						animateStateTransition((View)v.getParent(), false);
					else if(MainActivity.lastInstance!=null)
						MainActivity.lastInstance.setTabBadge(3, --Connector.longPoll.numFriendRequests);
				}

				@Override
				public void fail(int ecode, String emsg) {
					fReq.state=0;
					Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
					if((Integer)((View)v.getParent()).getTag()==uid){
						((View)v.getParent()).findViewById(R.id.friend_req_btn_add).setEnabled(true);
						((View)v.getParent()).findViewById(R.id.friend_req_btn_decline).setEnabled(true);
						((View)v.getParent()).findViewById(R.id.friend_req_progress).setVisibility(View.GONE);
					}
				}
			}).exec(this);
		}
	}
	/**
	 * Debounce timer for image loading. viStart and viCount hold the most recent visible range.
	 */
	private Timer timer=null;
	private int viCount;
	private int viStart;
	@Override
	public void onScroll(AbsListView view, int first, int visible, int total) {
		if(timer!=null){
			timer.cancel();
		}
		timer=new Timer();
		timer.schedule(new ScrollStopTimerTask(), 300);
		viCount=visible;
		viStart=first;
		// Fetches the next page once the last item, which counts the footer, is visible. For
		// example, first 15 + 6 visible = 21 total (20 rows plus footer) triggers a load if
		// nothing is loading and more remain.
		if(first+visible==total && !dataLoading && visible!=0 && total!=0 && moreAvailable){
			loadData();
		}
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int state) {
		// Dropping pending image loads when a drag starts keeps downloads for rows that are
		// scrolling away from running.
		if(state==SCROLL_STATE_TOUCH_SCROLL){
			imgLoader.cancel();
		}
	}
	private class ScrollStopTimerTask extends TimerTask{
		@Override
		public void run() {
			// Runs on the Timer's background thread. imageLoaded then posts its view changes back
			// through post().
			imgLoader.load(viStart, viCount);
		}
	}
	
	/**
	 * Fills the result label for accept or decline, hides the spinner, and fades the label in over
	 * 200 ms. The buttons become INVISIBLE after the same delay, so the row keeps its layout.
	 */
	private void animateStateTransition(final View view, boolean accepted){
		if(accepted){
			view.findViewById(R.id.friends_req_result).setBackgroundResource(R.drawable.frequest_accepted_bg);
			((TextView)view.findViewById(R.id.friends_req_result)).setText(R.string.friend_req_accepted);
		}else{
			view.findViewById(R.id.friends_req_result).setBackgroundResource(R.drawable.frequest_declined_bg);
			((TextView)view.findViewById(R.id.friends_req_result)).setText(R.string.friend_req_declined);
		}
		view.findViewById(R.id.friend_req_progress).setVisibility(View.GONE);
		final AlphaAnimation aa=new AlphaAnimation(0, 1);
		aa.setDuration(200);
		view.findViewById(R.id.friends_req_result).setVisibility(View.VISIBLE);
		view.findViewById(R.id.friends_req_result).startAnimation(aa);
		postDelayed(new Runnable(){
			@Override
			public void run() {
				view.findViewById(R.id.friend_req_btn_add).setVisibility(View.INVISIBLE);
				view.findViewById(R.id.friend_req_btn_decline).setVisibility(View.INVISIBLE);
			}
		}, aa.getDuration());
		// The success callbacks decrement the counter themselves only when they skip this
		// animation, so each successful action lowers the badge once.
		if(MainActivity.lastInstance!=null)
			MainActivity.lastInstance.setTabBadge(3, --Connector.longPoll.numFriendRequests);
	}
	
	/**
	 * Posted to the UI thread. The empty-state text shows when there are no requests or while a
	 * page is loading.
	 */
	public void updateList(){
		post(new Runnable(){
			@Override
			public void run() {
				noReqsView.setVisibility(reqs.length>0 && !dataLoading ? View.GONE : View.VISIBLE);
				((BaseAdapter)((HeaderViewListAdapter)list.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Rows map directly onto reqs. getItem is not used, and item ids are uids.
	 */
	private class FriendRequestsAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return reqs.length;
		}
		@Override
		public Object getItem(int position) {
			return null;
		}
		@Override
		public long getItemId(int position) {
			return reqs[position].profile.uid;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A newly inflated row gets its button tags and click listener wired once and is
			// recorded in visibleViews. A recycled row first gives up its old uid.
			if(convertView==null){
				convertView=View.inflate(getContext(), R.layout.friends_req_item, null);
				((ProgressBar)convertView.findViewById(R.id.friend_req_progress)).setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
				convertView.findViewById(R.id.friend_req_btn_add).setTag("add");
				convertView.findViewById(R.id.friend_req_btn_add).setOnClickListener(FriendRequestsView.this);
				convertView.findViewById(R.id.friend_req_btn_decline).setTag("decline");
				convertView.findViewById(R.id.friend_req_btn_decline).setOnClickListener(FriendRequestsView.this);
				visibleViews.add(convertView);
			}else{
				if(convertView.getTag()!=null)
					visibleIDs.remove(convertView.getTag());
			}
			FriendRequest req=reqs[position];
			visibleIDs.add(req.profile.uid);
			convertView.setTag(req.profile.uid);
			((TextView)convertView.findViewById(R.id.friend_req_name)).setText(req.profile.fullName);
			convertView.findViewById(R.id.friend_req_info).setVisibility(req.info!=null ? View.VISIBLE : View.GONE);
			if(req.info!=null)
				((TextView)convertView.findViewById(R.id.friend_req_info)).setText(req.info);
			if(req.message!=null && req.message.length()>0){
				convertView.findViewById(R.id.friend_req_message).setVisibility(View.VISIBLE);
				((TextView)convertView.findViewById(R.id.friend_req_message)).setText(req.message);
			}else
				convertView.findViewById(R.id.friend_req_message).setVisibility(View.GONE);
			
			// Slots show by count, e.g. 3 mutual friends makes mf1 to mf3 visible. Photos come
			// from the loader's cache, or a placeholder until imageLoaded fills them.
			if(req.numMutualFriends>0){
				convertView.findViewById(R.id.friend_req_nmutual).setVisibility(View.VISIBLE);
				((TextView)convertView.findViewById(R.id.friend_req_nmutual)).setText(Connector.langPlural(R.array.num_mutual_friends_req, req.numMutualFriends, getResources()));
				convertView.findViewById(R.id.friend_req_mf1).setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.friend_req_mf2).setVisibility(req.numMutualFriends>1 ? View.VISIBLE : View.GONE);
				convertView.findViewById(R.id.friend_req_mf3).setVisibility(req.numMutualFriends>2 ? View.VISIBLE : View.GONE);
				convertView.findViewById(R.id.friend_req_mf4).setVisibility(req.numMutualFriends>3 ? View.VISIBLE : View.GONE);
				convertView.findViewById(R.id.friend_req_mf5).setVisibility(req.numMutualFriends>4 ? View.VISIBLE : View.GONE);
				for(int i=0;i<req.mutualFriends.length;i++){
					if(imgLoader.isAlreadyLoaded(req.mutualFriends[i].photo)){
						getMImageView(i, convertView).setImageBitmap(imgLoader.getImage(req.mutualFriends[i].photo));
					}else
						getMImageView(i, convertView).setImageResource(R.drawable.photo_loading);
				}
			}else{
				convertView.findViewById(R.id.friend_req_nmutual).setVisibility(View.GONE);
				// With no mutual friends, all five slots are reset to the placeholder and hidden,
				// so a recycled row shows none from its previous request.
				for(int i=0;i<5;i++){
					getMImageView(i, convertView).setImageResource(R.drawable.photo_loading);
					getMImageView(i, convertView).setVisibility(View.GONE);
				}
			}
			// Controls follow state: at 0 the buttons are enabled; at 1 the spinner shows and the
			// buttons are disabled; at 2 or 3 the result label shows and the buttons become
			// invisible.
			convertView.findViewById(R.id.friend_req_progress).setVisibility(req.state==1 ? View.VISIBLE : View.GONE);
			convertView.findViewById(R.id.friend_req_btn_add).setEnabled(req.state==0);
			convertView.findViewById(R.id.friend_req_btn_decline).setEnabled(req.state==0);
			convertView.findViewById(R.id.friends_req_result).setVisibility(req.state==2 || req.state==3 ? View.VISIBLE : View.GONE);
			convertView.findViewById(R.id.friend_req_btn_add).setVisibility(req.state==0 || req.state==1 ? View.VISIBLE : View.INVISIBLE);
			convertView.findViewById(R.id.friend_req_btn_decline).setVisibility(req.state==0 || req.state==1 ? View.VISIBLE : View.INVISIBLE);
			if(req.state==2){
				convertView.findViewById(R.id.friends_req_result).setBackgroundResource(R.drawable.frequest_accepted_bg);
				((TextView)convertView.findViewById(R.id.friends_req_result)).setText(R.string.friend_req_accepted);
			}
			if(req.state==3){
				convertView.findViewById(R.id.friends_req_result).setBackgroundResource(R.drawable.frequest_declined_bg);
				((TextView)convertView.findViewById(R.id.friends_req_result)).setText(R.string.friend_req_declined);
			}
			if(imgLoader.isAlreadyLoaded(req.profile.photo)){
				((ImageView)convertView.findViewById(R.id.friend_req_photo)).setImageBitmap(imgLoader.getImage(req.profile.photo));
			}else
				((ImageView)convertView.findViewById(R.id.friend_req_photo)).setImageResource(R.drawable.photo_loading);
			return convertView;
		}
		/**
		 * Maps slot index 0–4 to a mutual-friend ImageView; any other index returns null.
		 */
		private ImageView getMImageView(int i, View parent){
			switch(i){
				case 0:
					return (ImageView) parent.findViewById(R.id.friend_req_mf1);
				case 1:
					return (ImageView) parent.findViewById(R.id.friend_req_mf2);
				case 2:
					return (ImageView) parent.findViewById(R.id.friend_req_mf3);
				case 3:
					return (ImageView) parent.findViewById(R.id.friend_req_mf4);
				case 4:
					return (ImageView) parent.findViewById(R.id.friend_req_mf5);
			}
			return null;
		}
	}
	
	/**
	 * Image 0 of a request is its own photo, and images 1..n are mutual friends. For example, 3
	 * mutual friends give 4 images, and image 2 is mutualFriends[1].
	 */
	private class FriendReqPhotosAdapter extends ListImageLoaderAdapter{
		@Override
		public int getImageCountForItem(int pos) {
			return reqs[pos].mutualFriends==null ? 1 : reqs[pos].mutualFriends.length+1;
		}
		@Override
		public String getImageURL(int pos, int image) {
			return image==0 ? reqs[pos].profile.photo : reqs[pos].mutualFriends[image-1].photo;
		}
		@Override
		public int getItemCount() {
			return reqs.length;
		}
		@Override
		public void imageLoaded(final int pos, final int image, final Bitmap bmp) {
			// Posted to the UI thread. The bitmap is dropped if the uid is no longer bound;
			// otherwise it goes to the row in visibleViews whose tag matches, and the last match
			// wins.
			post(new Runnable(){
				@Override
				public void run() {
					FriendRequest req=reqs[pos];
					if(!visibleIDs.contains(req.profile.uid))
						return;
					View item=null;
					for(View v:visibleViews){
						if((Integer)v.getTag()==req.profile.uid)
							item=v;
					}
					if(item!=null){
						if(image==0)
							((ImageView)item.findViewById(R.id.friend_req_photo)).setImageBitmap(bmp);
						else{
							getMImageView(image-1, item).setImageBitmap(bmp);
						}
					}
				}
			});
		}
		/**
		 * Same slot-index mapping as the row adapter's getMImageView.
		 */
		private ImageView getMImageView(int i, View parent){
			switch(i){
				case 0:
					return (ImageView) parent.findViewById(R.id.friend_req_mf1);
				case 1:
					return (ImageView) parent.findViewById(R.id.friend_req_mf2);
				case 2:
					return (ImageView) parent.findViewById(R.id.friend_req_mf3);
				case 3:
					return (ImageView) parent.findViewById(R.id.friend_req_mf4);
				case 4:
					return (ImageView) parent.findViewById(R.id.friend_req_mf5);
			}
			return null;
		}
	}
}
