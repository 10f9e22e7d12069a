/*
 * Shows a searchable people list and fills it page by page from the server. The list has a header
 * row with the search box and a footer spinner. Each search or scroll to the end runs doSearch,
 * which sends a UsersSearch for up to 50 users from offset users.size(). The callback appends to
 * users, sets moreAvailable and dataLoading and asks for photos. Scrolling restarts a 300 ms
 * timer, and ListImageLoader fetches photos for the visible rows only when it fires. Tapping a row
 * opens WallActivity for that user's uid.
 */
package com.syvitix.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.syvitix.android.api.UsersSearch;
import com.syvitix.android.api.UsersSearch.Callback;
import com.syvitix.android.ui.ListImageLoader;
import com.syvitix.android.ui.ListImageLoaderAdapter;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class SearchUsersView extends FrameLayout implements OnScrollListener {

	private ListView list;
	private View searchBar;
	private EditText searchEdit;
	/**
	 * Results for currentQuery in server order; its size is both the adapter's row count and the
	 * offset of the next page.
	 */
	private Vector<UserProfile> users=new Vector<UserProfile>();
	/**
	 * True while the last reply's total was larger than the users held, so reaching the list end
	 * asks for another page.
	 */
	private boolean moreAvailable=false;
	private String currentQuery="";
	/**
	 * Set from the send of a request until its success or failure callback, or until a new search
	 * cancels it.
	 */
	private boolean dataLoading=false;
	private ListImageLoader imgLoader;
	/**
	 * The visible user rows from the latest scroll event, as a count and a start index into users;
	 * ScrollStopTimerTask passes them to the image loader.
	 */
	private int viCount, viStart;
	private FrameLayout footerView;
	private Timer timer=null;
	private TextView noResultsView;
	/**
	 * Every row view this adapter has inflated, each added once, which imageLoaded searches by tag
	 * and a touch scroll deselects.
	 */
	private Vector<View> visibleViews=new Vector<View>();
	private Vector<Integer> visibleIDs=new Vector<Integer>();
	/**
	 * The request now in flight, kept so a new search can cancel it.
	 */
	private APIRequest currentRequest=null;


	public SearchUsersView(Context context){
		super(context);
		init();
	}
	
	public SearchUsersView(Context context, AttributeSet attrs){
		super(context, attrs);
		init();
	}
	
	public SearchUsersView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * Builds the view tree in order: the footer spinner, the list with its header and footer and
	 * adapter, the search box handler, the row click handler, the image loader and the centred
	 * placeholder text over the list.
	 */
	private void init(){
		footerView=new FrameLayout(getContext());
		ProgressBar pb=new ProgressBar(getContext());
		pb.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
		FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(Connector.scale(30), Connector.scale(30));
		lp.gravity=Gravity.CENTER;
		pb.setLayoutParams(lp);
		footerView.setPadding(0, Connector.scale(7), 0, Connector.scale(7));
		footerView.addView(pb);
		searchBar=View.inflate(getContext(), R.layout.search_bar, null);
		list=new ListView(getContext());
		list.addHeaderView(searchBar);
		list.addFooterView(footerView);
		list.setAdapter(new SearchUsersAdapter());
		list.setDivider(null);
		list.setCacheColorHint(Color.WHITE);
		list.setVerticalFadingEdgeEnabled(false);
		list.setOnScrollListener(this);
		addView(list);
		searchEdit=(EditText)searchBar.findViewById(R.id.search_edit);
		searchEdit.setHint(R.string.search_people);
		searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchEdit.setOnEditorActionListener(new OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
				// A null event is the keyboard's search action; with a key event, only key-down
				// starts a search, so one press does not search twice.
				if(event==null || event.getAction()==KeyEvent.ACTION_DOWN){
					// Results are cleared before doSearch so its offset, users.size(), starts
					// again at 0. A page still loading belongs to the old query, so it is dropped.
					users.clear();
					updateList();
					if(currentRequest!=null)
						currentRequest.cancel();
					dataLoading=false;
					doSearch(v.getText().toString());
				}
				return true;
			}
		});
		// Hidden until a search is running, so an empty list shows no spinner.
		footerView.setVisibility(View.GONE);
		list.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				Intent intent=new Intent(getContext(), WallActivity.class);
				// id comes from getItemId, which returns the user's uid.
				intent.putExtra("wall_id", (int)id);
				getContext().startActivity(intent);
			}
		});
		imgLoader=new ListImageLoader();
		imgLoader.setAdapter(new SearchUserPhotosAdapter());
		
		noResultsView=new TextView(getContext());
		noResultsView.setTextColor(0xFF777777);
		noResultsView.setText(R.string.search_people_placeholder);
		noResultsView.setTextSize(17);
		noResultsView.setGravity(Gravity.CENTER);
		FrameLayout.LayoutParams lp1=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		lp1.gravity=Gravity.CENTER;
		noResultsView.setLayoutParams(lp1);
		addView(noResultsView);
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){
		if(timer!=null)
			timer.cancel();
		timer=new Timer();
		timer.schedule(new ScrollStopTimerTask(), 300);
		viCount=visibleItemCount;
		// The header row holds no user, so the first visible user is that many rows earlier.
		viStart=firstVisibleItem-list.getHeaderViewsCount();
		// Fires when the footer row is on screen. For example, header plus 50 users plus footer
		// gives 52 rows; first visible 44 with 8 visible reaches 52, so the next page is asked for
		// at offset 50.
		if(firstVisibleItem+visibleItemCount==totalItemCount && !dataLoading && visibleItemCount!=0 && totalItemCount!=0 && moreAvailable){
			doSearch(currentQuery);
		}
	}
	
	private class ScrollStopTimerTask extends TimerTask{
		@Override
		public void run(){
			imgLoader.load(viStart, viCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState){
		// When a finger starts dragging, pending photo loads stop and highlighted rows are
		// cleared.
		if(scrollState==OnScrollListener.SCROLL_STATE_TOUCH_SCROLL){
			imgLoader.cancel();
			for(View v:visibleViews){
				((HLLinearLayout)v).deselect();
			}
		}
	}
	
	private void doSearch(String query){
		// Only one request at a time. A repeat call while loading is ignored; a new search drops the
		// loading one first.
		if(dataLoading)
			return;
		noResultsView.setVisibility(View.GONE);
		currentQuery=query;
		dataLoading=true;
		footerView.setVisibility(View.VISIBLE);
		currentRequest=new UsersSearch(query, users.size(), 50).setCallback(new Callback(){
			@Override
			public void success(UserProfile[] result, int total){
				// Only a first page with nothing at all shows the nothing-found text; a later
				// empty page leaves it hidden.
				if(total==0 && result.length==0){
					noResultsView.setText(R.string.nothing_found);
					noResultsView.setVisibility(View.VISIBLE);
				}
				for(UserProfile user:result){
					users.add(user);
				}
				// With total 120, the first two pages give 100 users, so more is available; a
				// third page of 20 reaches 120 and the footer is hidden.
				moreAvailable=total>users.size();
				footerView.setVisibility(moreAvailable ? View.VISIBLE : View.GONE);
				updateList();
				dataLoading=false;
				// Before any scroll event viCount is 0, so the visible row count is estimated from
				// the list height and the scaled 58-unit row height: a 1160 px list with 116 px
				// rows gives 10.
				if(viCount==0)
					viCount=list.getHeight()/Connector.scale(58);
				imgLoader.load(viStart, viCount);
			}
			@Override
			public void fail(int ecode, String emsg){
				Toast.makeText(getContext(), R.string.err_text, Toast.LENGTH_SHORT).show();
				footerView.setVisibility(moreAvailable ? View.VISIBLE : View.GONE);
				dataLoading=false;
			}
		}).exec(this);
	}
	
	/**
	 * The adapter is reached through HeaderViewListAdapter because adding a header or footer wraps
	 * the adapter given to the list. The refresh is posted so it runs on the view's thread.
	 */
	public void updateList(){
		post(new Runnable(){
			public void run(){
				((BaseAdapter)((HeaderViewListAdapter)list.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Tells ListImageLoader what to fetch: one photo per user, by index into users, which excludes
	 * the header row.
	 */
	private class SearchUserPhotosAdapter extends ListImageLoaderAdapter {
		@Override
		public int getImageCountForItem(int item){
			return 1;
		}

		@Override
		public String getImageURL(int item, int num){
			return users.elementAt(item).photo;
		}

		@Override
		public int getItemCount(){
			return users.size();
		}

		@Override
		public void imageLoaded(final int item, int num, final Bitmap bitmap){
			// Runs on the loader thread while getView may add rows, so it walks a copy.
			for(final View v:new Vector<View>(visibleViews)){
				// Rows are tagged with their position in getView. A recycled row now bound to
				// another position does not match, so a late bitmap is not put on the wrong user.
				// A row just added may not be tagged yet.
				if(Integer.valueOf(item).equals(v.getTag())){
					v.post(new Runnable(){
						public void run(){
							((ImageView)v.findViewById(R.id.flist_item_photo)).setImageBitmap(bitmap);
						}
					});
					break;
				}
			}
		}
		
	}
	
	/**
	 * Rows map one to one onto users. getItem returns null, so clicks rely on getItemId.
	 */
	private class SearchUsersAdapter extends BaseAdapter {
		@Override
		public int getCount(){
			return users.size();
		}

		@Override
		public Object getItem(int pos){
			return null;
		}

		@Override
		public long getItemId(int pos){
			return users.elementAt(pos).uid;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent){
			// Only new rows are added to visibleViews; a recycled row is already there and just
			// gets a new tag and content.
			if(convertView==null){
				convertView=inflate(getContext(), R.layout.friend_list_item, null);
				visibleViews.add(convertView);
			}
			UserProfile user=users.elementAt(pos);
			convertView.setTag(Integer.valueOf(pos));
			((TextView)convertView.findViewById(R.id.flist_item_text)).setText(user.fullName);
			// A photo already in the loader's cache is shown at once; others show a placeholder
			// until imageLoaded replaces it.
			if(imgLoader.isAlreadyLoaded(user.photo)){
				((ImageView)convertView.findViewById(R.id.flist_item_photo)).setImageBitmap(imgLoader.getImage(user.photo));
			}else{
				((ImageView)convertView.findViewById(R.id.flist_item_photo)).setImageResource(R.drawable.photo_loading);
			}
			convertView.findViewById(R.id.flist_item_online).setVisibility(user.online ? View.VISIBLE : View.GONE);
			return convertView;
		}
	}
	
}
