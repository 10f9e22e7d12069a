/*
 * Shows a user's audio list with an instant local filter, a server search whose results follow a
 * divider row, and a sliding player panel. loadList fills myAudios, localSearch filters myAudios
 * into audios, search fills searchResults, and updateList redraws the adapter on the UI thread and
 * sets the empty-state text. Taps join audios and searchResults into one array and start
 * AudioPlayerService with a position that skips the divider row. The static lastInstance,
 * _lastInstance and fromTab fields let other code reach the resumed, last paused or in-tab
 * instance, and fromTab is also given each add and delete.
 */
package com.syvitix.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitix.android.ui.SlidingDrawer;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class AudioListActivity extends CustomTitleListActivity implements View.OnClickListener, AbsListView.OnScrollListener{
	/**
	 * audios is myAudios filtered by lastSearchQuery, and it is what the upper rows show. Adapter
	 * rows run: audios first, then one divider at position audios.length only when searchResults
	 * is non-empty, then searchResults.
	 */
	AudioFile[] audios=new AudioFile[0], myAudios=new AudioFile[0], searchResults=new AudioFile[0];
	/**
	 * 0 loads the whole list, -1 loads recommendations, and a positive value is sent as album_id
	 * (see loadList).
	 */
	public int currentPlaylistID;
	private boolean showSearch;
	private String currentPlaylistTitle;
	/**
	 * Read from the "oid" extra and sent as uid in every list request; 0 also makes the activity
	 * default to tab mode.
	 */
	private int ownerID=0;
	/**
	 * Each keystroke cancels the pending timer and schedules a new one, so the server search runs
	 * only after 1500 ms without typing.
	 */
	private Timer searchTimer=null;
	/**
	 * The in-flight server search, cancelled when a newer search starts and cleared when it
	 * finishes or fails.
	 */
	private APIRequest searchRequest;
	/**
	 * Reapplied as the local filter after each reload, add or delete, and compared in search to
	 * skip repeating the same query.
	 */
	private String lastSearchQuery="";
	/**
	 * Every inflated track row is kept here so a scroll can deselect all of them; it only grows as
	 * rows are inflated.
	 */
	private Vector<View> viewsInList=new Vector<View>();
	private LinearLayout listLayout;
	private int statusBarHeight=0;
	private SlidingDrawer slidingPlayer;
	Button tBtn1, tBtn2;
	LinearLayout titleButtons;
	TitleBarButton playlistBtn;
	/**
	 * Parallel to listsTitles: slot 0 is all music (id 0), slot 1 is recommended (id -1), and
	 * later slots are album ids, all filled by loadPlaylists.
	 */
	private int[] listsIds=new int[0];
	private String[] listsTitles=new String[0];
	View searchBar;
	/**
	 * Set when Back is pressed while the player is open, so the matching key-up is swallowed as
	 * well.
	 */
	private boolean backDownConsumed=false;
	
	public static AudioListActivity lastInstance=null, _lastInstance=null, fromTab=null;

	
	/**
	 * Maps rows over the three arrays. Example: with 3 local tracks and 2 results, getCount is 6,
	 * position 3 is the divider and position 4 shows searchResults[0].
	 */
	public class AudioListAdapter extends BaseAdapter{
		
		@Override
		public int getCount() {
			return audios.length+searchResults.length+(searchResults.length>0 ? 1 : 0);
		}

		@Override
		public Object getItem(int pos) {
			// Click handlers read the position from the row's tag, so no item object is needed.
			return null;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}
		
		@Override
		public int getViewTypeCount(){
			return 2;
		}
		
		@Override
		public int getItemViewType(int pos){
			// The divider gets its own view type, so a recycled divider TextView is never handed
			// to a track row or the reverse.
			return pos==audios.length ? 1 : 0;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			View v=convertView;
			boolean divider=(pos==audios.length);
			if(divider){
				// The divider text is fixed, so a recycled divider view is returned without being
				// bound again.
				if(v==null){
					TextView vi=new TextView(AudioListActivity.this);
					vi.setText(R.string.search_results);
					vi.setBackgroundColor(0xffeeeeee);
					vi.setTextColor(0xff555555);
					vi.setShadowLayer(0.00000001f, 0, 1, 0xffffffff);
					// Padding of 7 density units, converted to pixels.
					int p=(int)(7*Connector.displayDensity);
					vi.setPadding(p, p, p, p);
					v=vi;
				}
			}else{
				// The click listener and progress drawable are set only on inflation; recycled
				// rows keep them.
				if(v==null){
					LayoutInflater vi=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v=vi.inflate(R.layout.audio_item, null);
					viewsInList.add(v);
					v.findViewById(R.id.audio_item_playing).setOnClickListener(AudioListActivity.this);
					((ProgressBar)v.findViewById(R.id.audio_item_progress)).setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
				}
				// The tag holds the adapter position, not the playlist position; onClick and the
				// item click handler turn it back into a track.
				v.findViewById(R.id.audio_item_playing).setTag(pos);
				AudioFile f=pos<audios.length ? audios[pos] : searchResults[pos-audios.length-1];
				((ExTextView)v.findViewById(R.id.audio_item_text)).setHTML("<a href='http://1'><b>"+TextUtils.htmlEncode(f.artist)+"</b></a> - "+TextUtils.htmlEncode(f.title));
				// A row shows pause only if the service exists, its current file equals this row's
				// file and it is playing.
				boolean playing=(AudioPlayerService.sharedInstance!=null && f.equals(AudioPlayerService.sharedInstance.getCurrentFile()) && AudioPlayerService.sharedInstance.isPlaying());
				((ImageView)v.findViewById(R.id.audio_item_playing)).setImageResource(playing ? R.drawable.ic_pause_list : R.drawable.ic_play_list);
				// The spinner appears only on the playing row while the service is still
				// initialising it.
				v.findViewById(R.id.audio_item_progress).setVisibility(playing && AudioPlayerService.sharedInstance.initing ? View.VISIBLE : View.GONE);
			}
			
			return v;
		}
		
		@Override
		public boolean isEnabled(int pos){
			// Keeps the divider row from being clicked.
			return pos!=audios.length;
		}
	}
	
	/**
	 * Runs on the Timer's thread, so it moves to the UI thread before reading the search field and
	 * starting a search with no autoplay.
	 */
	private class SearchTimerTask extends TimerTask{
		@Override
		public void run(){
			runOnUiThread(new Runnable(){
				public void run(){
					String str=((EditText)findViewById(R.id.search_edit)).getText().toString();
					search(str, -1);
				}
			});
		}
	}
	
	public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // With no "oid" extra the list is treated as being inside a tab, unless an explicit
        // "inTab" extra overrides that.
        ownerID=getIntent().getIntExtra("oid", 0);
        inTab=ownerID==0;
        if(getIntent().hasExtra("inTab")) inTab=getIntent().getBooleanExtra("inTab", false);
        if(inTab) fromTab=this;
        if(getIntent().hasExtra("username")) setTitle(String.format(getResources().getString(R.string.users_audio), getIntent().getStringExtra("username")));
        setContentView(R.layout.audio_list);
        impl.initGlobal();

        if(inTab){
        	// In a tab the player panel is the main activity's shared view; otherwise this
        	// activity inflates its own and adds it to the decor view.
        	slidingPlayer=(SlidingDrawer)MainActivity.lastInstance.slidingPlayerView;
        }else{
	        slidingPlayer=(SlidingDrawer)View.inflate(this, R.layout.sliding_player, null);
	        // Posted so that it runs after layout, when the visible display frame is known;
	        // topMargin r.top keeps the panel below the status bar.
	        getListView().post(new Runnable(){
	        	public void run(){
	        		Rect r=new Rect();
	        		getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
	        		FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
	        		lp.topMargin=r.top;
	        		lp.gravity=Gravity.BOTTOM;
	        		slidingPlayer.setLayoutParams(lp);
	        		((FrameLayout)getWindow().getDecorView()).addView(slidingPlayer);
	        	}
	        });
        }

        // The dialog gets whatever listsIds and listsTitles hold when it is tapped, and these are
        // empty until loadPlaylists succeeds.
        playlistBtn=new TitleBarButton(this, null, R.drawable.ic_title_playlist);
        addViewAtRight(playlistBtn);
        playlistBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showListSelectDialog(listsIds, listsTitles);
			}
		});

        // The search bar is added as a list header before setAdapter, as ListView needs on older
        // platform versions. The list adapter then becomes a HeaderViewListAdapter, which
        // updateList unwraps.
        searchBar=View.inflate(this, R.layout.search_bar, null);
        LinearLayout lIn=new LinearLayout(this);
        searchBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ((ListView)findViewById(android.R.id.list)).addHeaderView(lIn);
        ((ListView)findViewById(android.R.id.list)).setAdapter(new AudioListAdapter());
        lIn.addView(searchBar);
        ((ListView)findViewById(android.R.id.list)).setOnScrollListener(this);
        ((ListView)findViewById(android.R.id.list)).setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				pos-=getListView().getHeaderViewsCount();
				// The search bar header has no track.
				if(pos<0)
					return;
				// The tag gives the adapter position, and one is subtracted past the divider.
				// Example: with 3 local tracks, position 5 is searchResults[1], which is index 4
				// in the joined list.
				final int _idx=((Integer)v.findViewById(R.id.audio_item_playing).getTag()).intValue();
				slidingPlayer.setVisibility(View.VISIBLE);
				slidingPlayer.animateOpen();
				// A new playlist is sent only when no service exists or it holds another position
				// or owner; otherwise tapping just opens the panel.
				if(AudioPlayerService.sharedInstance==null || AudioPlayerService.sharedInstance.getPlaylistPosition()!=(_idx<audios.length ? _idx : _idx-1) || AudioPlayerService.sharedInstance.getOid()!=ownerID){
					// The service start is delayed 150 ms after the panel starts opening.
					slidingPlayer.postDelayed(new Runnable(){
						public void run(){
							Intent intent=new Intent(AudioListActivity.this, AudioPlayerService.class);
							intent.putExtra("action", AudioPlayerService.ACTION_NEW_PLAYLIST);
							AudioFile[] list=new AudioFile[audios.length+searchResults.length];
							System.arraycopy(audios, 0, list, 0, audios.length);
							System.arraycopy(searchResults, 0, list, audios.length, searchResults.length);
							intent.putExtra("list", list);
							intent.putExtra("position", _idx<audios.length ? _idx : _idx-1);
							startService(intent);
						}
					}, 150);
					// Registers the player view, retrying through regViewRunnable until it
					// succeeds.
					if(!((AudioPlayerView)slidingPlayer.getContent()).isRegistered)	regViewRunnable.run();
				}
			}
		});
        ((EditText)findViewById(R.id.search_edit)).addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The local filter runs at once on every change, while the server search waits for
				// the debounce timer.
				if(searchTimer!=null){
					searchTimer.cancel();
				}
				searchTimer=new Timer();
				searchTimer.schedule(new SearchTimerTask(), 1500);
				localSearch(s.toString());
			}
			
		});
        
        ((ProgressBar)findViewById(R.id.alist_progress)).setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
        // Album titles load in parallel; a "search_query" extra starts a search, otherwise the
        // whole list (id 0) is loaded.
        loadPlaylists();
        if(getIntent().hasExtra("search_query")){
	    	String str=getIntent().getStringExtra("search_query");
	    	((EditText)findViewById(R.id.search_edit)).setText(str);
	    	search(str, -1);
        }else{
        	loadList(0, null, -1);
        }
    }
	
	public void onResume(){
		super.onResume();
		// Sets the static resumed-instance reference; onPause clears it and moves this instance to
		// _lastInstance.
		lastInstance=this;
		updateList();
		if(AudioPlayerService.sharedInstance!=null && AudioPlayerService.sharedInstance.getCurrentFile()!=null)
			slidingPlayer.setVisibility(View.VISIBLE);
		else
			slidingPlayer.setVisibility(View.GONE);
		((AudioPlayerView)slidingPlayer.getContent()).register();
	}
	
	/**
	 * In a tab the shared player panel is hidden while this list is paused, and the player view is
	 * unregistered to pair with the register call in onResume.
	 */
	public void onPause(){
		super.onPause();
		lastInstance=null;
		_lastInstance=this;
		if(inTab && slidingPlayer!=null) slidingPlayer.setVisibility(View.GONE);
		((AudioPlayerView)slidingPlayer.getContent()).unregister();
	}
	
	/**
	 * Clears the shown rows and shows progress, then requests audio.get, or
	 * audio.getRecommendations when listID is -1. A positive listID adds album_id, and a null
	 * title falls back to the user's or the own-music title.
	 */
	public void loadList(int listID, String title, final int playPos){
		currentPlaylistID=listID;
		currentPlaylistTitle=title;
		if(title==null){
			if(getIntent().hasExtra("username")){
				title=getResources().getString(R.string.users_audio, getIntent().getStringExtra("username"));
			}else{
				title=getResources().getString(R.string.my_music);
			}
		}
		setTitle(title);
		((TextView)findViewById(R.id.title_text_view)).setText(title);
		findViewById(R.id.alist_progress).setVisibility(View.VISIBLE);
		audios=new AudioFile[0];
		updateList();
		APIRequest req=new APIRequest("audio.get"+(listID==-1 ? "Recommendations" : ""));
		if(listID>0) req.param("album_id", listID);
		req.param("uid", ownerID).handler(new APIRequest.APIHandler(){
			public void success(JSONObject resp){
				try{
					JSONArray items=resp.optJSONArray("response");
					// A response with no "response" array leaves both lists empty.
					if(items==null){
						audios=myAudios=new AudioFile[0];
					}else{
						audios=new AudioFile[items.length()];
						myAudios=new AudioFile[items.length()];
						for(int i=0; i<items.length(); i++){
							JSONObject file=items.getJSONObject(i);
							AudioFile f=new AudioFile(file.getInt("aid"), file.getInt("owner_id"), file.getString("artist"), file.getString("title"), file.getInt("duration"), file.getString("url"));
							audios[i]=myAudios[i]=f;
						}
					}
					runOnUiThread(
							new Runnable(){
								public void run(){
									findViewById(R.id.alist_progress).setVisibility(View.GONE);
								}
							});
					// Replaces audios with the filtered myAudios, so the current search text still
					// applies to the new list.
					localSearch(lastSearchQuery);
					updateList();
					// A playPos other than -1 (from reloadCurrentList) starts the freshly loaded
					// list at that joined-list index.
					if(playPos!=-1){
						Intent intent=new Intent(AudioListActivity.this, AudioPlayerService.class);
						intent.putExtra("action", AudioPlayerService.ACTION_NEW_PLAYLIST);
						AudioFile[] list=new AudioFile[audios.length+searchResults.length];
						System.arraycopy(audios, 0, list, 0, audios.length);
						System.arraycopy(searchResults, 0, list, audios.length, searchResults.length);
						intent.putExtra("list", list);
						intent.putExtra("position", playPos);
						startService(intent);
					}
				}catch(Exception x){
					Log.w("vk", x);
				}
			}
			public void fail(int ecode, String emsg){
			}
		}).exec();
	}
	
	/**
	 * Choosing row 0 passes a null title so loadList picks the default title; cancelling fetches
	 * the album list again.
	 */
	private void showListSelectDialog(final int[] ids, final String[] items){
		new AlertDialog.Builder(this).setTitle(R.string.playlists).setItems(items, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dlg, int i){
				loadList(ids[i], i>0 ? items[i] : null, -1);
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				loadPlaylists();
			}
		}).show();
	}

	/**
	 * Reached from the options menu, which shows this item only while the player panel is open. It
	 * deletes the player's current track by its aid and owner.
	 */
	public void deleteCurrentFile(){
		new APIRequest("audio.delete")
		.param("aid", AudioPlayerService.sharedInstance.getAid())
		.param("oid", AudioPlayerService.sharedInstance.getOid())
		.handler(new APIRequest.APIHandler(){
			@Override
			public void success(JSONObject response) {
				Toast.makeText(AudioListActivity.this, R.string.audio_deleted, Toast.LENGTH_SHORT).show();
				// The tab instance drops the track from its list; if the service reports true
				// after removing it, the panel is closed and hidden.
				if(fromTab!=null)
					fromTab.delete(AudioPlayerService.sharedInstance.getCurrentFile());
				if(AudioPlayerService.sharedInstance.removeCurrentFile()){
					slidingPlayer.animateClose();
					slidingPlayer.setVisibility(View.GONE);
				}
			}
			@Override
			public void fail(int ecode, String emsg) {
				Toast.makeText(AudioListActivity.this, R.string.audio_add_error, Toast.LENGTH_SHORT).show();
			}
		}).exec(this);
	}

	/**
	 * Adds the player's current track to the user's audio; the response integer becomes the new
	 * aid, with Connector.uid as owner.
	 */
	public void addCurrentFile(){
		new APIRequest("audio.add")
		.param("aid", AudioPlayerService.sharedInstance.getAid())
		.param("oid", AudioPlayerService.sharedInstance.getOid())
		.handler(new APIRequest.APIHandler(){
			@Override
			public void success(JSONObject response) {
				Toast.makeText(AudioListActivity.this, R.string.audio_added, Toast.LENGTH_SHORT).show();
				try{
					AudioPlayerService.sharedInstance.setCurrentFileIDs(Connector.uid, response.getInt("response"));
					if(fromTab!=null)
						fromTab.addFromTop(AudioPlayerService.sharedInstance.getCurrentFile());
					// The tab instance already got the track above, so this instance adds it
					// itself only if it is not the tab instance and shows the user's own list
					// (ownerID 0 or Connector.uid).
					if(fromTab!=AudioListActivity.this){
						if(ownerID==0 || ownerID==Connector.uid){
							addFromTop(AudioPlayerService.sharedInstance.getCurrentFile());
						}
					}
			        ((AudioPlayerView)slidingPlayer.getContent()).addBtn.setVisibility(View.GONE);
				}catch(Exception x){
					Log.w("vk", x);
				}
			}
			@Override
			public void fail(int ecode, String emsg) {
				Toast.makeText(AudioListActivity.this, R.string.audio_add_error, Toast.LENGTH_SHORT).show();
			}
		}).exec(this);
	}
	
	/**
	 * This removes the first track with a matching aid and reapplies the filter. A file missing
	 * from myAudios leaves the list as it is.
	 */
	public void delete(AudioFile file){
		int idx=-1;
		for(int i=0;i<myAudios.length;i++){
			if(myAudios[i].aid==file.aid){
				idx=i;
				break;
			}
		}
		if(idx==-1)
			return;
		AudioFile[] newList=new AudioFile[myAudios.length-1];
		if(newList.length==0){
			myAudios=newList;
			localSearch(lastSearchQuery);
			updateList();
		}else{
			System.arraycopy(myAudios, 0, newList, 0, idx);
			System.arraycopy(myAudios, idx+1, newList, idx, myAudios.length-1-idx);
			myAudios=newList;
			localSearch(lastSearchQuery);
		}
	}
	
	/**
	 * Puts the track first in myAudios with no duplicate check, then reapplies the filter.
	 */
	public void addFromTop(AudioFile file){
		AudioFile[] list=new AudioFile[myAudios.length+1];
		list[0]=file;
		System.arraycopy(myAudios, 0, list, 1, myAudios.length);
		myAudios=list;
		localSearch(lastSearchQuery);
	}
	
	/**
	 * Keeps tracks whose lowercased artist or title contains the lowercased query, in list order.
	 * An empty query matches every track because indexOf("") is 0.
	 */
	public void localSearch(String query){
		query=query.toLowerCase();
		Vector<AudioFile> files=new Vector<AudioFile>();
		for(int i=0;i<myAudios.length;i++){
			if(myAudios[i].artist.toLowerCase().indexOf(query)>-1 || myAudios[i].title.toLowerCase().indexOf(query)>-1){
				files.add(myAudios[i]);
			}
		}
		audios=new AudioFile[files.size()];
		for(int i=0;i<files.size();i++){
			audios[i]=files.elementAt(i);
		}
		updateList();
	}
	
	/**
	 * Cancels any pending search. An unchanged query is skipped unless playPos asks for playback,
	 * and up to 200 results are requested.
	 */
	public void search(String query, final int playPos){
		if(searchRequest!=null){
			searchRequest.cancel();
			searchRequest=null;
		}
		// An empty query clears the results and the last query without a request.
		if(query.length()==0){
			lastSearchQuery="";
			searchResults=new AudioFile[0];
			updateList();
			return;
		}
		if(query.equals(lastSearchQuery) && playPos==-1){
			return;
		}
		lastSearchQuery=query;
		findViewById(R.id.alist_progress).setVisibility(View.VISIBLE);
		updateList();
		searchRequest=new APIRequest("audio.search").param("q", query).param("count", 200).handler(new APIRequest.APIHandler(){
			public void success(JSONObject resp){
				try{
					JSONArray items=resp.getJSONArray("response");
					// Element 0 of the response array is skipped, so n elements give n-1 results;
					// any parse error is ignored.
					searchResults=new AudioFile[items.length()-1];
					for(int i=1; i<items.length(); i++){
						JSONObject file=items.getJSONObject(i);
						AudioFile f=new AudioFile(file.getInt("aid"), file.getInt("owner_id"), file.getString("artist"), file.getString("title"), file.getInt("duration"), file.getString("url"));
						searchResults[i-1]=f;
					}
					runOnUiThread(
							new Runnable(){
								public void run(){
									findViewById(R.id.alist_progress).setVisibility(View.GONE);
								}
							});
					updateList();
					if(playPos!=-1){
						Intent intent=new Intent(AudioListActivity.this, AudioPlayerService.class);
						intent.putExtra("action", AudioPlayerService.ACTION_NEW_PLAYLIST);
						AudioFile[] list=new AudioFile[audios.length+searchResults.length];
						System.arraycopy(audios, 0, list, 0, audios.length);
						System.arraycopy(searchResults, 0, list, audios.length, searchResults.length);
						intent.putExtra("list", list);
						intent.putExtra("position", playPos);
						startService(intent);
					}
				}catch(Exception x){}
				// Cleared on both success and failure, so the next search does not cancel a
				// finished request.
				searchRequest=null;
			}
			public void fail(int ecode, String emsg){
				searchRequest=null;
			}
		}).exec();
	}
	
	/**
	 * Posts to the UI thread, so it can be called from request callbacks. It shows the player
	 * panel only when the service has a current file.
	 */
	public void updateList(){
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				if(AudioPlayerService.sharedInstance!=null && AudioPlayerService.sharedInstance.getCurrentFile()!=null)
					slidingPlayer.setVisibility(View.VISIBLE);
				else
					slidingPlayer.setVisibility(View.GONE);
				// The header view wraps the adapter, so the AudioListAdapter is taken from the
				// HeaderViewListAdapter before notifying.
				BaseAdapter ba=(BaseAdapter)((HeaderViewListAdapter)((ListView)findViewById(android.R.id.list)).getAdapter()).getWrappedAdapter();
				ba.notifyDataSetChanged();
				Log.d("vk", "L="+audios.length);
				// The empty-state text appears only when both lists are empty and no load is
				// running. With showSearch set it shows a nothing-found or hint message; otherwise
				// it shows no-audios and hides the playlist button.
				if(audios.length==0 && searchResults.length==0 && findViewById(R.id.alist_progress).getVisibility()!=View.VISIBLE){
					String txt;
					if(showSearch){
						String q=((EditText)findViewById(R.id.search_edit)).getText().toString();
						if(q.length()>0){
							txt=String.format(getResources().getString(R.string.audio_nothing_found), q);
						}else{
							txt=getResources().getString(R.string.audio_search_hint);
						}
					}else{
						txt=getResources().getString(R.string.no_audios);
						playlistBtn.setVisibility(View.GONE);
					}
					findViewById(R.id.alist_text).setVisibility(View.VISIBLE);
					((TextView)findViewById(R.id.alist_text)).setText(txt);
				}else{
					findViewById(R.id.alist_text).setVisibility(View.GONE);
					playlistBtn.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	public void onClick(View v) {
		// list positions past the local audios are shifted by the search results divider
		final AudioFile f=((Integer)v.getTag()).intValue()<audios.length ? audios[((Integer)v.getTag()).intValue()] : searchResults[((Integer)v.getTag()).intValue()-audios.length-1];
		// Tapping the current track's button toggles play and pause; any other track starts a new
		// playlist from the joined arrays.
		if(AudioPlayerService.sharedInstance!=null && f.equals(AudioPlayerService.sharedInstance.getCurrentFile())){
			AudioPlayerService.sharedInstance.togglePlayPause();
			updateList();
		}else{
			Intent intent=new Intent(this, AudioPlayerService.class);
			intent.putExtra("action", AudioPlayerService.ACTION_NEW_PLAYLIST);
			AudioFile[] list=new AudioFile[audios.length+searchResults.length];
			System.arraycopy(audios, 0, list, 0, audios.length);
			System.arraycopy(searchResults, 0, list, audios.length, searchResults.length);
			intent.putExtra("list", list);
			int idx=((Integer)v.getTag()).intValue();
			intent.putExtra("position", idx<audios.length ? idx : idx-1);
			startService(intent);
			if(!((AudioPlayerView)slidingPlayer.getContent()).isRegistered){
				regViewRunnable.run();
			}
		}
	}
	
	/**
	 * Retries register every 25 ms on the panel's handler until it returns true.
	 */
	private Runnable regViewRunnable=new Runnable(){
		public void run(){
			if(!((AudioPlayerView)slidingPlayer.getContent()).register()){
				slidingPlayer.postDelayed(this, 25);
			}
		}
	};

	public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audio, menu);

        return true;
    }
	
	/**
	 * While the player is open, track actions replace the general items. Delete is enabled for
	 * tracks owned by the user or with owner 0, and add for all other owners.
	 */
	public boolean onPrepareOptionsMenu(Menu menu){
		if(slidingPlayer.isOpened()){
			menu.findItem(R.id.audio_delete).setVisible(true);
			menu.findItem(R.id.audio_add).setVisible(true);
			menu.findItem(R.id.audio_search_artist).setVisible(true);
			menu.findItem(R.id.main_menu_settings).setVisible(false);
			menu.findItem(R.id.main_menu_about).setVisible(false);
			menu.findItem(R.id.main_menu_exit).setVisible(false);
			menu.findItem(R.id.audio_delete).setEnabled(AudioPlayerService.sharedInstance.getOid()==Connector.uid || AudioPlayerService.sharedInstance.getOid()==0);
			menu.findItem(R.id.audio_add).setEnabled(AudioPlayerService.sharedInstance.getOid()!=Connector.uid && AudioPlayerService.sharedInstance.getOid()!=0);
		}else{
			menu.findItem(R.id.audio_delete).setVisible(false);
			menu.findItem(R.id.audio_add).setVisible(false);
			menu.findItem(R.id.audio_search_artist).setVisible(false);
			menu.findItem(R.id.main_menu_settings).setVisible(true);
			menu.findItem(R.id.main_menu_about).setVisible(true);
			menu.findItem(R.id.main_menu_exit).setVisible(true);
		}
		// Outside a tab the menu opens only while the player panel is open.
		return inTab || slidingPlayer.isOpened();
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case R.id.audio_delete:
			deleteCurrentFile();
			break;
		case R.id.audio_add:
			addCurrentFile();
			break;
		// Opens a new list searching the current artist. Because oid is Connector.uid rather than
		// 0, that activity is not in tab mode and uses its own player panel.
		case R.id.audio_search_artist:
			slidingPlayer.animateClose();
			Intent intent=new Intent(this, AudioListActivity.class);
			intent.putExtra("search_query", AudioPlayerService.sharedInstance.getCurrentFile().artist);
			intent.putExtra("oid", Connector.uid);
			startActivity(intent);
			break;
		default:
			return super.onOptionsItemSelected(item);
        }
		return true;
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	/**
	 * Any scroll state change deselects every row inflated so far; each row is cast to
	 * HLLinearLayout.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		for(View v:viewsInList){
			((HLLinearLayout)v).deselect();
		}
	}
	
	/**
	 * Only when newPos is within the shown local tracks does this reload the current playlist and
	 * play newPos after loading; otherwise it returns false and does nothing.
	 */
	public boolean reloadCurrentList(int newPos){
		if(newPos<audios.length){
			loadList(currentPlaylistID, currentPlaylistTitle, newPos);
			return true;
		}
		return false;
	}
	
	/**
	 * Builds the playlist dialog arrays with two fixed slots. Response elements from index 1 go to
	 * slot i+1. Example: a 4-element response gives 5 slots, namely all, recommended and 3 albums.
	 */
	public void loadPlaylists(){
		new APIRequest("audio.getAlbums").param("count", 100).param("uid", ownerID).handler(new APIRequest.APIHandler(){
			@Override
			public void success(JSONObject resp) {
				try{
					JSONArray arr=resp.getJSONArray("response");
					listsTitles=new String[arr.length()+1];
					listsIds=new int[arr.length()+1];
					listsTitles[0]=getResources().getString(R.string.all_music);
					listsIds[0]=0;
					listsTitles[1]=getResources().getString(R.string.recommended);
					listsIds[1]=-1;
					for(int i=1;i<arr.length();i++){
						JSONObject al=arr.getJSONObject(i);
						listsTitles[i+1]=al.getString("title");
						listsIds[i+1]=al.getInt("album_id");
					}
				}catch(Exception x){}
			}
			@Override
			public void fail(int ecode, String emsg) {
			}
		}).exec(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open player panel instead of leaving the activity.
		if(keyCode==KeyEvent.KEYCODE_BACK && slidingPlayer.isOpened()){
			slidingPlayer.animateClose();
			backDownConsumed=true;
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Swallows the key-up of a Back press whose key-down already closed the player.
		if(keyCode==KeyEvent.KEYCODE_BACK && backDownConsumed){
			backDownConsumed=false;
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
	
	public int getOwnerID(){
		return ownerID;
	}
	
	
}
