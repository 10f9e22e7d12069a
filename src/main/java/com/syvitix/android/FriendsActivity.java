/*
 * Shows a friend list screen with an "all" tab and, unless the intent asks for mutual friends, an
 * "online" tab. Both tabs are FriendListView instances stacked in one FrameLayout and toggled by
 * switchTab. For the signed-in user (uid extra 0 or equal to Connector.uid) the data is the shared
 * Connector.friends list, rendered by update(). That method can run again through onListLoaded
 * while this activity is held in Connector.friendsActivity. For any other user the list is fetched
 * once with a FriendsGet request. With the "select" extra, tapping a friend returns that profile
 * as the activity result.
 */
package com.syvitix.android;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitix.android.api.FriendsGet;

import java.util.Vector;

/**
 * Implements OnSelectListener so both lists can report a tapped friend back through onSelect.
 */
public class FriendsActivity extends CustomTitleActivity implements FriendListView.OnSelectListener{

	LinearLayout titleButtons;
	TitleBarButton tBtn1, tBtn2;
	TextView numView;


	/**
	 * Taken from the "uid" extra; 0 and Connector.uid both mean the signed-in user's own list.
	 */
	int userID;
	FrameLayout contentView;
	FriendListView allFriendsView, onlineFriendsView;
	/**
	 * When true only allFriendsView is created, so onlineFriendsView stays null and no title tabs
	 * are built.
	 */
	boolean mutual;
	
	/**
	 * Runs only for another user's friends. On success the array is copied into a Vector for
	 * setList, and the same Vector feeds both lists, the online one with its second argument true.
	 * On failure only a short error toast appears and the lists stay empty.
	 */
	private void loadFriendList(){
		FriendsGet fg=new FriendsGet(userID, mutual);
		fg.setCallback(new FriendsGet.Callback() {
			public void success(UserProfile[] list) {
				Vector<UserProfile> il=new Vector<UserProfile>();
				for(UserProfile i:list)
					il.add(i);
				allFriendsView.setList(il, false);
				if(!mutual)
					onlineFriendsView.setList(il, true);
			}
			public void fail(int ecode, String emsg) {
				Toast.makeText(FriendsActivity.this, R.string.err_text, Toast.LENGTH_SHORT).show();
			}
		}).exec(this);
	}
	
	private void setupTitleTabs(){
		titleButtons=new LinearLayout(this);
		titleButtons.setOrientation(LinearLayout.HORIZONTAL);
		// The button row fills the title frame's width and is centred in it.
		FrameLayout.LayoutParams fl=new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		fl.gravity=Gravity.CENTER;
		titleButtons.setLayoutParams(fl);
		// Both tab buttons share this one LayoutParams object with weight 1, so they split the
		// remaining width equally.
		LinearLayout.LayoutParams ll=new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		ll.weight=1;
		
		tBtn1=new TitleBarButton(this, getResources().getString(R.string.friends_all), 0);
		tBtn1.setLayoutParams(ll);
		// Tab 0 starts selected, matching the switchTab(0) call made right after this method in
		// onCreate.
		tBtn1.setSelected(true);
		tBtn1.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		tBtn1.setBackgroundResource(R.drawable.bg_titlebtn_left);
		
		tBtn2=new TitleBarButton(this, getResources().getString(R.string.friends_online), 0);
		tBtn2.setLayoutParams(ll);
		tBtn2.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		tBtn2.setBackgroundResource(R.drawable.bg_titlebtn_right);
		
		titleButtons.addView(tBtn1);
		titleButtons.addView(tBtn2);
			
		tBtn1.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				switchTab(0);
			}
		});
		tBtn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchTab(1);
			}
		});
		
		// Only on one's own list and outside select mode, a friend-requests button with a count
		// badge is appended after the tabs. An invisible search button is also inserted at index
		// 0, before them. INVISIBLE rather than GONE keeps its width, so it takes up room on the
		// left much as the requests button does on the right.
		if(userID==0 || userID==Connector.uid){
			if(!getIntent().getBooleanExtra("select", false)){
				TitleBarButton reqBtn=new TitleBarButton(this, null, R.drawable.ic_friend_requests);
				LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
				lp.leftMargin=Connector.scale(7);
				
				// The icon only mirrors the wrapper's pressed state and is not clickable itself.
				// Touches therefore land on reqBtnWrap, which owns the click listener.
				reqBtn.setDuplicateParentStateEnabled(true);
				reqBtn.setClickable(false);
				
				FrameLayout reqBtnWrap=new FrameLayout(this);
				reqBtnWrap.addView(reqBtn);
				
				numView=new TextView(this);
				// The badge shows the request count read once here; this activity does not refresh
				// it later.
				numView.setText(Connector.longPoll.numFriendRequests+"");
				FrameLayout.LayoutParams flp=new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				flp.gravity=Gravity.RIGHT | Gravity.TOP;
				flp.topMargin=Connector.scale(2);
				numView.setLayoutParams(flp);
				numView.setBackgroundResource(R.drawable.badge);
				numView.setTextColor(Color.WHITE);
				numView.setTextSize(12);
				numView.setMinWidth(Connector.scale(19));
				numView.setGravity(Gravity.CENTER);
				reqBtnWrap.addView(numView);
				// A count of zero hides the badge entirely, using GONE, so it takes no space.
				numView.setVisibility(Connector.longPoll.numFriendRequests>0 ? View.VISIBLE : View.GONE);
				
				reqBtnWrap.setLayoutParams(lp);
				reqBtnWrap.setClickable(true);
				reqBtnWrap.setFocusable(true);
				reqBtnWrap.setFocusableInTouchMode(false);
				reqBtnWrap.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent i=new Intent(FriendsActivity.this, FriendRequestsActivity.class);
						startActivity(i);
					}
				});
				titleButtons.addView(reqBtnWrap);
			
				TitleBarButton searchBtn=new TitleBarButton(this, null, R.drawable.ic_btn_search);
				lp=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
				lp.rightMargin=Connector.scale(7);
				searchBtn.setLayoutParams(lp);
				titleButtons.addView(searchBtn, 0);
				searchBtn.setVisibility(View.INVISIBLE);
			}
		}
		
		((ViewGroup)findViewById(R.id.title_frame)).addView(titleButtons);
	}
	/**
	 * n is 0 for the all tab and 1 for online; any other value hides both lists and deselects both
	 * buttons. Callers must ensure onlineFriendsView exists, which holds only when mutual is
	 * false.
	 */
	private void switchTab(int n){
		allFriendsView.setVisibility(n==0 ? View.VISIBLE : View.GONE);
		onlineFriendsView.setVisibility(n==1 ? View.VISIBLE : View.GONE);
		tBtn1.setSelected(n==0);
		tBtn2.setSelected(n==1);
		// The online list recomputes what it shows each time its tab is opened.
		if(n==1)
			onlineFriendsView.updateDisplayableList();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userID=getIntent().getIntExtra("uid", 0);
		mutual=getIntent().getBooleanExtra("mutual", false);
		if(mutual)
			setTitle(R.string.mutual_friends);
		contentView=new FrameLayout(this);
		
		allFriendsView=new FriendListView(this);
		if(!mutual)
			onlineFriendsView=new FriendListView(this);
		
		contentView.addView(allFriendsView);
		if(!mutual)
			contentView.addView(onlineFriendsView);
		// The title buttons are attached to the view found by R.id.title_frame, so setupTitleTabs
		// runs after setContentView.
		setContentView(contentView);
		if(!mutual){
			setupTitleTabs();
			switchTab(0);
		}
		

		// Own list: with uid 0 this activity registers itself as Connector.friendsActivity, and
		// onDestroy clears it. If the shared list is still empty, nothing is shown until update()
		// runs, for example through onListLoaded.
		if(userID==0 || userID==Connector.uid){
			if(userID==0)
				Connector.friendsActivity=this;
			if(Connector.friends.size()>0)
				update();
		}else{
			// Another user's list disables global search in both lists, then loads the data from
			// the server.
			allFriendsView.enableGlobalSearch(false);
			if(onlineFriendsView!=null)
				onlineFriendsView.enableGlobalSearch(false);
			loadFriendList();
		}
		// In select mode both lists route taps to onSelect instead of their default action.
		if(getIntent().getBooleanExtra("select", false)){
			allFriendsView.setOnSelectListener(this);
			if(onlineFriendsView!=null)
				onlineFriendsView.setOnSelectListener(this);
		}
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// The static reference is cleared only if it still points to this instance. A newer
		// FriendsActivity that registered later stays registered.
		if(Connector.friendsActivity==this)
			Connector.friendsActivity=null;
	}
	
	public void onListLoaded(){
		update();
	}
	
	/**
	 * Returns the chosen profile in the "profile" extra with RESULT_OK and closes the screen.
	 * putExtra needs UserProfile to be Parcelable or Serializable.
	 */
	public void onSelect(UserProfile user){
		Intent i=new Intent();
		i.putExtra("profile", user);
		setResult(RESULT_OK, i);
		finish();
	}
	/**
	 * Posts its work to the UI thread, so it may be called from background callbacks. It maps
	 * MainActivity.friendListSort to a highlight mode: none for hint sorting, otherwise first or
	 * last name. It then reloads both lists from Connector.friends.
	 */
	public void update(){
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				if(MainActivity.friendListSort==MainActivity.FS_HINTS){
					allFriendsView.setHighlightMode(FriendListView.HL_NONE);
					onlineFriendsView.setHighlightMode(FriendListView.HL_NONE);
				}
				if(MainActivity.friendListSort==MainActivity.FS_FIRSTNAME){
					allFriendsView.setHighlightMode(FriendListView.HL_FIRSTNAME);
					onlineFriendsView.setHighlightMode(FriendListView.HL_FIRSTNAME);
				}
				if(MainActivity.friendListSort==MainActivity.FS_LASTNAME){
					allFriendsView.setHighlightMode(FriendListView.HL_LASTNAME);
					onlineFriendsView.setHighlightMode(FriendListView.HL_LASTNAME);
				}
					
				allFriendsView.setList(Connector.friends, false);
				onlineFriendsView.setList(Connector.friends, true);
				// Name sorting shows up to five hinted friends at the top of the all list. Only
				// the first five uids of Connector.friendHints are checked, and a uid with no
				// matching friend is skipped. Example: hints 7, 3, 9, 12, 5, 20 where 3 is not a
				// friend yields 7, 9, 12, 5.
				if(MainActivity.friendListSort==MainActivity.FS_FIRSTNAME || MainActivity.friendListSort==MainActivity.FS_LASTNAME){
					Vector<UserProfile> hints=new Vector<UserProfile>();
					for(int i=0;i<Math.min(5, Connector.friendHints.length);i++){
						for(UserProfile p:Connector.friends){
							if(p.uid==Connector.friendHints[i]){
								hints.add(p);
								break;
							}
						}
					}
					allFriendsView.setFirstHints(hints);
				}else{
					// Other sort modes clear any hints shown earlier.
					allFriendsView.setFirstHints(null);
				}
				
			}
		});
	}
}
