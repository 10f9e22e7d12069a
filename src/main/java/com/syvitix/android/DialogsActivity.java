/*
 * Messages tab that lists conversations from the shared static dialogs vector, or from search
 * results while a search is active. updateList always rebuilds the rows on the UI thread. It
 * recycles row views through a static pool, cancels the previous ImageLoader and starts a fresh
 * one for the avatars. search sends one execute script that finds messages and fetches their
 * authors' profiles in a single call, then joins the two into DialogEntry results. The static
 * instance fields point at the live activity so other screens can refresh it.
 */
package com.syvitix.android;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class DialogsActivity extends CustomTitleActivity implements View.OnClickListener{
	/**
	 * One row: the other side's profile, the last message as HTML, its time in unix seconds (0
	 * shows no time) and whether it has been read.
	 */
	public static class DialogEntry{
		public UserProfile profile;
		public String lastMessage;
		public int time;
		// ChatActivity adds entries for its own sent messages, and outgoing messages count as read.
		public boolean readState=true;
		public boolean isConference;
	}
	
	/**
	 * Static, so the list outlives the activity and other classes can fill or reorder it.
	 */
	public static Vector<DialogEntry> dialogs=new Vector<DialogEntry>();
	/**
	 * Detached row views kept across rebuilds, and across activity instances, so rows are not
	 * inflated again.
	 */
	public static Vector<View> reusableViews=new Vector<View>();
	public static DialogsActivity sharedInstance=null;
	public static DialogsActivity instance=null;
	
	LinearLayout layout;
	TextView emptyText;
	ImageLoader imgLoader;
	// Search results shown instead of dialogs; null when not searching.
	Vector<DialogEntry> results=null;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		inTab=true;
		setTitle(R.string.messages);
		ScrollView sv=new ScrollView(this);
		sv.setBackgroundColor(0xffffffff);
		layout=new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		sv.addView(layout);
		View searchBar=View.inflate(this, R.layout.search_bar, null);
		EditText searchEdit=(EditText)searchBar.findViewById(R.id.search_edit);
		searchEdit.setHint(R.string.search);
		searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
				// A hardware Enter key sends both a down and an up event. Acting only on down, or
				// on a soft-keyboard action that has no event, runs the search once.
				if(event==null || event.getAction()==KeyEvent.ACTION_DOWN)
					search(v.getText().toString());
				return true;
			}
		});
		layout.addView(searchBar);
		emptyText=new TextView(this);
		emptyText.setTextColor(0xFF777777);
		emptyText.setTextSize(17);
		emptyText.setGravity(Gravity.CENTER);
		emptyText.setPadding(0, Connector.scale(20), 0, Connector.scale(20));
		layout.addView(emptyText);
		setContentView(sv);
		// Both static references are set here and cleared together in onDestroy.
		instance=sharedInstance=this;
	}
	
	@Override
	public void onDestroy(){
		instance=sharedInstance=null;
		super.onDestroy();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Also the first fill. ChatActivity reorders dialogs when it sends a message.
		updateList();
	}
	
	public void updateList(){
		// Worker-thread callers may call updateList, because the rebuild itself is always posted
		// to the UI thread.
		runOnUiThread(new Runnable(){
			public void run(){
				Vector<DialogEntry> list=results!=null ? results : dialogs;
				// Cancelling the old loader keeps it from filling image views that are about to be
				// reused for other rows.
				if(imgLoader!=null)
					imgLoader.cancel();
				imgLoader=new ImageLoader();
				// Rows go back to the pool; the search bar and the empty text stay.
				while(layout.getChildCount()>2){
					reusableViews.add(layout.getChildAt(2));
					layout.removeViewAt(2);
				}
				for(int i=0;i<list.size();i++){
					DialogEntry e=list.elementAt(i);
					View v=reusableViews.size()>0 ? reusableViews.remove(0) : View.inflate(DialogsActivity.this, R.layout.dialogs_item, null);
					// The first row gets its own background drawable, different from the rest.
					v.setBackgroundResource(i==0 ? R.drawable.highlight_first : R.drawable.highlight);
					((TextView)v.findViewById(R.id.dialogs_user_name)).setText(e.profile.fullName);
					((TextView)v.findViewById(R.id.dialogs_message)).setText(Html.fromHtml(e.lastMessage));
					((TextView)v.findViewById(R.id.dialogs_time)).setText(e.time>0 ? Connector.formatDateShort(e.time) : "");
					// Unread rows get a tinted marker; 0 is fully transparent.
					v.findViewById(R.id.dialogs_dir).setBackgroundColor(e.readState ? 0 : 0xffdae2ec);
					ImageView iv=(ImageView)v.findViewById(R.id.dialogs_user_photo);
					iv.setImageResource(R.drawable.photo_loading);
					iv.setTag(e.profile.photo);
					imgLoader.add(iv, false, 0);
					// onClick reads the entry back from this tag.
					v.setTag(e);
					v.setOnClickListener(DialogsActivity.this);
					layout.addView(v);
				}
				emptyText.setText(results!=null ? R.string.nothing_found : R.string.no_messages);
				// In search mode the empty text shows "nothing found", even when the full dialogs
				// list is not empty.
				emptyText.setVisibility(list.size()==0 ? View.VISIBLE : View.GONE);
				imgLoader.start();
			}
		});
	}
	
	public void onClick(View v){
		DialogEntry e=(DialogEntry)v.getTag();
		// ChatActivity marks the messages as read when it opens.
		e.readState=true;
		Intent intent=new Intent(this, ChatActivity.class);
		intent.putExtra("profile", e.profile);
		startActivity(intent);
	}
	
	private void search(String q){
		// An empty query leaves search mode and shows the full dialog list again.
		if(q.length()==0){
			results=null;
			updateList();
			return;
		}
		// Dense screens ask for the larger photo field, and the same field name is used below to
		// read the url back from each profile.
		final String photo=Connector.displayDensity>1f ? "photo_medium_rec" : "photo_rec";
		new APIRequest("execute")
		.param("code", "var a=API.messages.search({q:\""+q+"\",count:50});var p=API.getProfiles({uids:a@.uid,fields:\""+photo+"\"});return {a:a,p:p};")
		.handler(new APIRequest.APIHandler(){
			public void success(JSONObject resp){
				try{
					JSONObject r=resp.getJSONObject("response");
					// Profiles keyed by uid, so each message can be joined to its author below.
					HashMap<Integer, UserProfile> users=new HashMap<Integer, UserProfile>();
					JSONArray p=r.getJSONArray("p");
					for(int i=0;i<p.length();i++){
						JSONObject o=p.getJSONObject(i);
						UserProfile u=new UserProfile();
						u.uid=o.getInt("uid");
						u.firstName=o.optString("first_name");
						u.fullName=u.firstName+" "+o.optString("last_name");
						u.photo=o.optString(photo);
						users.put(u.uid, u);
					}
					// As in Connector.loadDialogs, element 0 of "a" is the count.
					JSONArray a=r.getJSONArray("a");
					Vector<DialogEntry> res=new Vector<DialogEntry>();
					for(int i=1;i<a.length();i++){
						JSONObject o=a.getJSONObject(i);
						DialogEntry e=new DialogEntry();
						e.profile=users.get(o.getInt("uid"));
						e.lastMessage=o.getString("body");
						e.time=o.getInt("date");
						// Outgoing messages count as read, whatever read_state says.
						e.readState=o.getInt("read_state")==1 || o.getInt("out")==1;
						res.add(e);
					}
					// Assigned before updateList so the rebuild shows the results. The handler
					// runs on the UI thread because the request uses exec(this).
					results=res;
					updateList();
				}catch(Exception x){
					Toast.makeText(DialogsActivity.this, R.string.err_text, Toast.LENGTH_SHORT).show();
				}
			}
			public void fail(int ecode, String emsg){
				Toast.makeText(DialogsActivity.this, R.string.err_text, Toast.LENGTH_SHORT).show();
			}
		}).exec(this);
	}
}
