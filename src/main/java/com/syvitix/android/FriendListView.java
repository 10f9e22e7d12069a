/*
 * Shows a friends list with a search bar as its header. Typing filters local friends through a
 * first-letter index and a Cyrillic/Latin transliteration, and scrolling to the end pages in
 * global user search results 50 at a time. Data lives in four vectors (friends, the filtered
 * displayableList, firstHints and globalSearchResults); FriendListAdapter maps them into one or
 * two sections, and SearchUserPhotosAdapter maps them into one flat index for the photo loader.
 * Each data change goes through updateList, which posts the adapter refresh to the UI thread.
 * Photos load after scrolling pauses for 300 ms and are routed back to rows by their
 * (section<<24)|row tag.
 */
package com.syvitix.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitix.android.api.UsersSearch;
import com.syvitix.android.ui.ListImageLoader;
import com.syvitix.android.ui.ListImageLoaderAdapter;
import com.syvitix.android.ui.MultiSectionAdapter;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class FriendListView extends FrameLayout implements AbsListView.OnScrollListener {

	/**
	 * Highlight modes for rows from displayableList in getView: HL_FIRSTNAME bolds the first name,
	 * HL_LASTNAME bolds the last name, and HL_NONE leaves the full name plain.
	 */
	public static final int HL_NONE=0;
	public static final int HL_FIRSTNAME=1;
	public static final int HL_LASTNAME=2;

	private ListView list;

	/**
	 * Pages of global hits are appended in order. Its size is the offset of the next page request,
	 * and it is cleared whenever the query text is non-empty after an edit.
	 */
	private Vector<UserProfile> globalSearchResults=new Vector<UserProfile>();
	private Vector<UserProfile> friends=new Vector<UserProfile>(), 
			displayableList=new Vector<UserProfile>(), firstHints=new Vector<UserProfile>();

	/**
	 * True while the server reported more hits than are held; together with dataLoading it gates
	 * the next page request in onScroll.
	 */
	private boolean moreAvailable=false;
	private String currentQuery="";

	private boolean dataLoading=false;
	private View searchBar;
	private EditText searchEdit;
	/**
	 * Window of visible people in the photo loader's flat index. onScroll sets it, and the timer
	 * task and an arriving global page read it.
	 */
	private int viStart, viCount;
	private Timer timer=null;
	private OnSelectListener selectListener=null;

	/**
	 * Every row view ever inflated; imageLoaded searches it by tag to find the row that shows a
	 * loaded photo.
	 */
	private Vector<View> visibleViews=new Vector<View>();
	private Vector<Integer> visibleIDs=new Vector<Integer>();
	private TextView noResultsView;
	private boolean showOnlineOnly=false;
	private FrameLayout footerView;
	private boolean searching=false;
	private boolean globalSearchEnabled=true;

	/**
	 * Maps a lowercase initial to the friends whose first or last name starts with it, so each
	 * form of a query scans only one bucket.
	 */
	private HashMap<String, Vector<UserProfile>> searchIndex=new HashMap<String, Vector<UserProfile>>();
	private ProgressBar bigProgress;
	private UsersSearch currentSearchRequest=null;

	private int highlightMode=HL_NONE;

	private ListImageLoader imgLoader;

	/**
	 * Pairs with translit2 by index. Multi-letter forms come first so that, on the way back, "sch"
	 * becomes "щ" before "s", "c" and "h" are replaced one by one; the pairs with an empty Latin
	 * form are skipped on the way back.
	 */
	private static final String[] translit1={"щ","ж","ч","ш","ю","я", "а", "б", "в", "г", "д", "е", "з", "и", "й", "к", "л", "м", 
		"н", "о", "п", "р", "с", "т", "у", "ф", "х", "ц", "ъ", "ы", "ь", "э"};
	private static final String[] translit2={"sch","zh","ch","sh","yu","ya", "a", "b", "v", "g", "d", "e", "z", "i", "j","k", "l", "m", 
		"n", "o", "p", "r", "s", "t", "u", "f", "h", "c", "",  "y", "",  "e"};

	public FriendListView(Context context) {
		super(context);
		init();
	}

	public FriendListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public FriendListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Rebuilds the index from all friends, not the online-filtered list. A friend goes under the
	 * first name's initial and, if different, under the last name's too, so "Anna Adams" sits once
	 * in "a" while "Anna Brown" sits in both "a" and "b". A friend with an empty first name goes
	 * into no bucket.
	 */
	private void createSearchIndex(){
		long t=System.currentTimeMillis();
		synchronized(list){
			searchIndex=new HashMap<String, Vector<UserProfile>>();
			for(UserProfile u:friends){
				String firstLetter=null, lastLetter=null;
				if(u.firstName.length()>0)
					firstLetter=u.firstName.substring(0, 1).toLowerCase();
				if(u.lastName.length()>0)
					lastLetter=u.lastName.substring(0, 1).toLowerCase();
				if(firstLetter!=null){
					if(!searchIndex.containsKey(firstLetter))
						searchIndex.put(firstLetter, new Vector<UserProfile>());
					searchIndex.get(firstLetter).add(u);
				}
				if((firstLetter!=null) && (lastLetter!=null) && !firstLetter.equals(lastLetter)){
					if(!searchIndex.containsKey(lastLetter))
						searchIndex.put(lastLetter, new Vector<UserProfile>());
					searchIndex.get(lastLetter).add(u);
				}
			}
		}
		Log.d("vk", "created index in "+(System.currentTimeMillis()-t)+"ms");
	}

	/**
	 * Requests 50 global hits starting at globalSearchResults.size() and appends them. For
	 * example, with 50 held and a reported count of 120, moreAvailable stays true and the
	 * following call asks from offset 50. A repeat call for the query already loading is ignored,
	 * and any other pending request is cancelled first.
	 */
	private void doGlobalSearch(String q){
		if(dataLoading && q.equals(currentQuery))
			return;
		if(currentSearchRequest!=null){
			currentSearchRequest.cancel();
			currentSearchRequest=null;
		}
		noResultsView.setVisibility(View.GONE);
		currentQuery=q;
		dataLoading=true;
		showSmallProgress(true);
		currentSearchRequest=(UsersSearch) new UsersSearch(q, globalSearchResults.size(), 50).setCallback(new UsersSearch.Callback() {
			public void success(UserProfile[] results, int count) {
				currentSearchRequest=null;
				// The nothing_found text appears only when the server reports no hits and returns
				// none.
				if(count==0 && results.length==0){
					noResultsView.setText(R.string.nothing_found);
					noResultsView.setVisibility(View.VISIBLE);
				}
				for(UserProfile u:results){
					globalSearchResults.add(u);
				}
				moreAvailable=count>globalSearchResults.size();
				showSmallProgress(moreAvailable);
				updateList();
				dataLoading=false;
				// Before any scroll event viCount is still 0, so the visible count is estimated as
				// the list height divided by a scaled 58-unit row height.
				if(viCount==0)
					viCount=list.getHeight()/Connector.scale(58);
				imgLoader.load(viStart, viCount);
			}
			public void fail(int ecode, String emsg) {
				currentSearchRequest=null;
				Toast.makeText(getContext(), R.string.err_text, Toast.LENGTH_SHORT).show();
				showSmallProgress(moreAvailable);
				dataLoading=false;
			}
		}).exec(this);
	}

	/**
	 * Fills displayableList with friends whose first or last name starts with the lowercase query,
	 * then with a second form of it. That form is the Latin transliteration if the query holds
	 * Cyrillic, otherwise the Latin-to-Cyrillic one, so "ivan" also matches "иван" and "иван" also
	 * matches "ivan". The second pass skips people already added. An empty query only clears
	 * searching and leaves the list as it was.
	 */
	private void doLocalSearch(String q){
		String q2=q.toLowerCase(), q3=q2, q4=q3;
		for(int i=0;i<translit1.length;i++){
			q3=q3.replace(translit1[i], translit2[i]);
			if(translit2[i].length()>0)
				q4=q4.replace(translit2[i], translit1[i]);
		}
		if(!q3.equals(q2))
			q4=q3;
		if(q.length()==0)
			searching=false;
		else{
			displayableList.clear();
			searching=true;

			// The bucket key is the query's first character; the empty check above keeps substring
			// from failing.
			Vector<UserProfile> candidates=searchIndex.get(q2.substring(0, 1));
			if(candidates!=null)
				for(UserProfile u:candidates){
					if((u.firstName.toLowerCase().startsWith(q2) || u.lastName.toLowerCase().startsWith(q2))
							&& ((showOnlineOnly && u.online) || !showOnlineOnly))
						displayableList.add(u);
				}
			if(q4.length()>0){
				Vector<UserProfile> candidates2=searchIndex.get(q4.substring(0, 1));
				if(candidates2!=null)
					for(UserProfile u:candidates2){
						if((u.firstName.toLowerCase().startsWith(q4) || u.lastName.toLowerCase().startsWith(q4))
								&& ((showOnlineOnly && u.online) || !showOnlineOnly)
								&& !displayableList.contains(u))
							displayableList.add(u);
					}
			}
		}
	}

	/**
	 * Builds a ListView with the search bar as header and a spinner footer for global paging, then
	 * stacks the centered no-results text and a big spinner over it; the big spinner stays until
	 * setList.
	 */
	private void init(){
		footerView=new FrameLayout(getContext());
		ProgressBar pb=new ProgressBar(getContext());
		pb.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
		LayoutParams lp=new LayoutParams(Connector.scale(30), Connector.scale(30));
		lp.gravity=Gravity.CENTER;
		pb.setLayoutParams(lp);
		footerView.setPadding(0, Connector.scale(7), 0, Connector.scale(7));
		footerView.addView(pb);

		searchBar=inflate(getContext(), R.layout.search_bar, null);
		list=new ListView(getContext());
		list.addHeaderView(searchBar);
		list.addFooterView(footerView);
		// The ListView wraps this adapter in a HeaderViewListAdapter because of the header and
		// footer, and updateList unwraps it.
		list.setAdapter(new FriendListAdapter());
		list.setDivider(null);
		list.setCacheColorHint(Color.WHITE);
		list.setVerticalFadingEdgeEnabled(false);
		list.setOnScrollListener(this);
		this.addView(list);

		searchEdit=(EditText)searchBar.findViewById(R.id.search_edit);
		searchEdit.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				FriendListView.this.updateSearch(s.toString());
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void afterTextChanged(Editable s) {
			}
		});
		
		showSmallProgress(false);
		
		// Row ids are user ids from getItemId. With a listener, the full profile is looked up in
		// displayableList and then in the global results, falling back to a profile holding only
		// the id, as for a hint absent from displayableList. Without a listener, the user's wall
		// opens.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(selectListener!=null){
					UserProfile p=new UserProfile();
					p.uid=(int)id;
					for(UserProfile u:displayableList){
						if(u.uid==p.uid){
							selectListener.onSelect(u);
							return;
						}
					}
					for(UserProfile u:globalSearchResults){
						if(u.uid==p.uid){
							selectListener.onSelect(u);
							return;
						}
					}
					selectListener.onSelect(p);
				}else{
					Intent intent=new Intent(getContext(), WallActivity.class);
					intent.putExtra("wall_id", (int)id);
					getContext().startActivity(intent);
				}

			}
		});

		imgLoader=new ListImageLoader();
		imgLoader.setAdapter(new SearchUserPhotosAdapter());

		noResultsView=new TextView(getContext());
		noResultsView.setTextColor(0xff777777);
		noResultsView.setText(R.string.no_friends);
		noResultsView.setTextSize(17);
		noResultsView.setGravity(Gravity.CENTER);
		noResultsView.setVisibility(View.GONE);
		LayoutParams lp2=new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lp2.gravity=Gravity.CENTER;
		noResultsView.setLayoutParams(lp2);
		addView(noResultsView);

		bigProgress=new ProgressBar(getContext());
		bigProgress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
		LayoutParams lp3=new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp3.gravity=Gravity.CENTER;
		bigProgress.setLayoutParams(lp3);
		bigProgress.setVisibility(View.VISIBLE);
		addView(bigProgress);
	}

	private void showSmallProgress(boolean show){
		new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, show ? AbsListView.LayoutParams.WRAP_CONTENT : 1);
		footerView.setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Runs on every edit. It stops photo loads and any pending global request, then either
	 * restores the full friends view or runs the local search and drops old global pages.
	 */
	private void updateSearch(String q){
		imgLoader.cancel();
		if(currentSearchRequest!=null){
			currentSearchRequest.cancel();
			currentSearchRequest=null;
			dataLoading=false;
		}
		if(q.length()==0){
			searching=false;
			// No global page is wanted without a query.
			moreAvailable=false;
			showSmallProgress(false);
			updateDisplayableList();
			updateList();
		}else{
			currentQuery=q;
			searching=true;
			// With this set, reaching the end of the local results makes onScroll fetch the first
			// global page for the new query.
			moreAvailable=true;
			globalSearchResults.clear();
			doLocalSearch(q);
			updateList();
		}
	}

	public void enableGlobalSearch(boolean enable){
		globalSearchEnabled=enable;
	}

	/**
	 * Each call restarts a 300 ms timer, so photos load only once scrolling pauses.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if(timer!=null){
			timer.cancel();
		}
		timer=new Timer();
		timer.schedule(new ScrollStopTimerTask(), 300);
		viCount=visibleItemCount;
		// The photo loader counts people only, so the header and the section titles above the
		// first visible row are left out of its index.
		viStart=firstVisibleItem-list.getHeaderViewsCount();
		for(int i=list.getHeaderViewsCount();i<firstVisibleItem;i++)
			if(!list.getAdapter().isEnabled(i))
				viStart--;
		// The next global page loads when the last row, counting the footer, is visible, nothing
		// is loading, more hits exist and global search is on.
		if(firstVisibleItem+visibleItemCount==totalItemCount && !dataLoading && visibleItemCount!=0 && 
				totalItemCount!=0 && moreAvailable && globalSearchEnabled)
			doGlobalSearch(currentQuery);
	}

	/**
	 * A new touch scroll stops queued photo loads and calls deselect on every inflated row.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL){
			imgLoader.cancel();
			
			for(View v:visibleViews){
				((HLLinearLayout)v).deselect();
			}
		}
	}

	public void setFirstHints(Vector<UserProfile> hints){
		firstHints.clear();
		if(hints!=null)
			firstHints.addAll(hints);
		updateList();
	}

	public void setHighlightMode(int mode){
		highlightMode=mode;
		updateList();
	}

	/**
	 * Keeps the caller's vector itself, hides the big spinner, and rebuilds the filtered list and
	 * the index.
	 */
	public void setList(Vector<UserProfile> friends, boolean onlineOnly){
		bigProgress.setVisibility(View.GONE);
		showOnlineOnly=onlineOnly;
		this.friends=friends;
		updateDisplayableList();
		updateList();
	}

	public void setOnSelectListener(OnSelectListener l){
		selectListener=l;
	}

	/**
	 * Resets displayableList to all friends or only online ones, shows no_friends when that leaves
	 * nobody and no search is active, and rebuilds the index over every friend.
	 */
	public void updateDisplayableList() {
		if(showOnlineOnly){
			displayableList.clear();
			for(UserProfile u:friends){
				if(u.online)
					displayableList.add(u);
			}
		}else{
			displayableList.clear();
			displayableList.addAll(friends);
		}
		if(displayableList.size()==0 && !searching){
			noResultsView.setText(R.string.no_friends);
			noResultsView.setVisibility(View.VISIBLE);
		}else
			noResultsView.setVisibility(View.GONE);
		createSearchIndex();
	}

	/**
	 * Posting to the UI thread lets the network callback and the photo loader call this from any
	 * thread.
	 */
	public void updateList() {
		post(new Runnable() {
			public void run() {
				((BaseAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
			}
		});
	}

	public interface OnSelectListener{
		void onSelect(UserProfile u);
	}

	/**
	 * With hints and no search, section 0 holds the hints and section 1 the shown friends;
	 * otherwise section 0 holds the shown friends and section 1 the global hits. Only
	 * displayableList rows get name highlighting.
	 */
	private class FriendListAdapter extends MultiSectionAdapter{

		public View getView(int section, int row, View convertView) {
			if(convertView==null){
				convertView=inflate(getContext(), R.layout.friend_list_item, null);
				visibleViews.add(convertView);			
			}
			boolean hl=false;
			UserProfile u=new UserProfile();
			if(!searching && firstHints.size()>0){
				switch(section){
				case 0:
					u=firstHints.elementAt(row);
					break;
				case 1:
					hl=true;
					u=displayableList.elementAt(row);
					break;
				}
			}else{
				switch(section){
				case 0:
					hl=true;
					u=displayableList.elementAt(row);
					break;
				case 1:
					u=globalSearchResults.elementAt(row);
					break;
				}
			}
			// Section sits above bit 24 and row below it: section 1 row 5 gives 0x01000005.
			// imageLoaded rebuilds the same value to find the row.
			convertView.setTag((section<<24) | row);
			CharSequence text=u.fullName;
			if(hl){
				if(highlightMode==HL_FIRSTNAME)
					text=Html.fromHtml("<b>"+u.firstName+"</b> "+u.lastName);
				if(highlightMode==HL_LASTNAME)
					text=Html.fromHtml(u.firstName+" <b>"+u.lastName+"</b>");
			}
			((TextView)convertView.findViewById(R.id.flist_item_text)).setText(text);
			// Rows whose photo is not yet loaded get the placeholder, and imageLoaded swaps in the
			// bitmap later.
			if(imgLoader.isAlreadyLoaded(u.photo))
				((ImageView)convertView.findViewById(R.id.flist_item_photo)).setImageBitmap(imgLoader.getImage(u.photo));
			else
				((ImageView)convertView.findViewById(R.id.flist_item_photo)).setImageResource(R.drawable.photo_loading);
			convertView.findViewById(R.id.flist_item_online).setVisibility(u.online ? VISIBLE : GONE);
			return convertView;
		}

		@Override
		public int getItemCount(int section) {
			if(!searching && firstHints.size()>0){
				switch(section){
				case 0:
					return firstHints.size();
				case 1:
					return displayableList.size();
				}
				return 0;
			}else{
				switch(section){
				case 0:
					return displayableList.size();
				case 1:
					return globalSearchResults.size();
				}
				return 0;
			}
		}

		@Override
		public long getItemId(int section, int position) {
			if(!searching && firstHints.size()>0){
				switch(section){
				case 0:
					return firstHints.elementAt(position).uid;
				case 1:
					return displayableList.elementAt(position).uid;
				}
				return 0;
			}else{
				switch(section){
				case 0:
					return displayableList.elementAt(position).uid;
				case 1:
					return globalSearchResults.elementAt(position).uid;
				}
				return 0;
			}
		}

		@Override
		public int getSectionCount() {
			// There is one section only when neither a search nor hints exist; getItemCount's
			// second branch then serves displayableList as section 0.
			if(searching || firstHints.size()>0)
				return 2;
			else
				return 1;
		}

		@Override
		public String getSectionTitle(int section) {
			if(searching){
				switch(section){
				case 0:
					return getResources().getString(R.string.search_friends);
				case 1:
					return getResources().getString(R.string.search_global);
				}
				return "";
			}else if(firstHints.size()>0){
				switch(section){
				case 0:
					return getResources().getString(R.string.important_friends);
				case 1:
					return getResources().getString(R.string.all_friends);
				}
				return "";
			}else
				return "";
		}

		/**
		 * While searching with global search on, a section title shows only if its section has
		 * rows; otherwise titles show only when hints split the list.
		 */
		@Override
		public boolean isSectionHeaderVisible(int section) {
			if(searching && globalSearchEnabled){
				if(section==0)
					return displayableList.size()>0;
				else
					return globalSearchResults.size()>0;
			}else{
				return firstHints.size()>0;
			}
		}
	}

	/**
	 * Presents rows to the photo loader as one flat index in list order without headers: hints
	 * then friends when not searching, friends then global hits when searching.
	 */
	private class SearchUserPhotosAdapter extends ListImageLoaderAdapter {
		@Override
		public int getImageCountForItem(int item) {
			return 1;
		}
		@Override
		public String getImageURL(int item, int photo) {
			// An index out of range is logged, and an empty URL is returned.
			String url="";
			try {
				if(!searching){
					if(item < firstHints.size())
						return firstHints.elementAt(item).photo;
					item-=firstHints.size();
				}
				if(item < displayableList.size())
					url=displayableList.elementAt(item).photo;
				else
					url=globalSearchResults.elementAt(item-displayableList.size()).photo;
			} catch (Exception x) {
				Log.e("vk","exception "+item+"; "+displayableList.size()+", "+globalSearchResults.size());
			}
			return url;
		}
		@Override
		public int getItemCount() {
			if(!searching){
				return displayableList.size() + firstHints.size();
			}else{
				return displayableList.size() + globalSearchResults.size();
			}
		}
		@Override
		public void imageLoaded(final int item, int photo, final Bitmap bmp) {
			// map the flat item index to the (section<<24 | row) tag used by the list views
			int visItem=item;
			// For example, while searching with 10 local matches, item 12 becomes section 1 row 2,
			// or 0x01000002. Without hints and search, item already equals its section 0 tag.
			if(searching && item>=displayableList.size())
				visItem=(item-displayableList.size()) | 0x01000000;
			if(!searching && firstHints.size()>0 && item>=firstHints.size())
				visItem=(item-firstHints.size()) | 0x01000000;
			// Runs on the loader thread while getView may add rows, so it walks a copy; a row just
			// added may not be tagged yet.
			for(final View v:new Vector<View>(visibleViews)){
				if(Integer.valueOf(visItem).equals(v.getTag())){
					v.post(new Runnable(){
						public void run() {
							((ImageView)v.findViewById(R.id.flist_item_photo)).setImageBitmap(bmp);
						}						
					});
					// Stops at the first row with a matching tag.
					return;
				}
			}
		}
	}

	/**
	 * Runs on the Timer thread 300 ms after the last scroll event, loading photos for the window
	 * onScroll recorded.
	 */
	private class ScrollStopTimerTask extends TimerTask {
		@Override
		public void run() {
			imgLoader.load(viStart, viCount);
		}
	}
}
