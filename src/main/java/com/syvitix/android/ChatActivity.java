/*
 * Shows one conversation: fetched history and sent messages become bubbles in a scrolling column,
 * with day separators between them. onCreate finds or creates a ChatState in Connector.openChats,
 * then either reattaches the view tree that onDestroy kept or inflates a new one and asks
 * Connector.loadMessagesHistory for a page. That page comes back through dataLoaded and then
 * finishProcessingData. ChatState outlives the activity: offset counts bubbles added, receivedIDs
 * drops repeated incoming messages, unreadIDs collects ids to mark read, and messagesToAdd holds
 * messages to append when the view is shown again. Sends are serialized by a semaphore on
 * LongPollService, and later texts wait in a queue.
 */
package com.syvitix.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatActivity extends CustomTitleActivity implements View.OnClickListener{
	
	LinearLayout layout;
	UserProfile profile;
	ScrollView scroll;
	/**
	 * Mirrors the order of views added to chat_scroll: appended for smooth adds, inserted at index
	 * 0 otherwise.
	 */
	Vector<View> views=new Vector<View>();
	/**
	 * Taken from or registered in Connector.openChats in onCreate, so it survives when this
	 * activity is destroyed.
	 */
	ChatState state=null;
	/**
	 * Only one chat screen is kept alive; onCreate finishes the previous one before taking its
	 * place.
	 */
	static ChatActivity instance=null;
	/**
	 * Enabled only while the message field holds text, by the TextWatcher set in onCreate.
	 */
	View sendBtn=null;
	/**
	 * Texts that could not take the send semaphore; each completed request sends the next one
	 * without adding a new bubble.
	 */
	Vector<String> msgQueue=new Vector<String>();
	
	/**
	 * Element 0 of the response is a count and elements 1 onward are messages. Each bubble is
	 * inserted at the top, so later array entries end up above earlier ones.
	 */
	private void finishProcessingData(JSONArray response){
		// Captured before addMessage raises state.offset, so it tells whether this is the first
		// page.
		boolean first_time=state.offset==0;
		try{
			findViewById(R.id.chat_load_more_progress).setVisibility(View.GONE);
			findViewById(R.id.chat_load_more_progress_big).setVisibility(View.GONE);
			findViewById(R.id.chat_load_more_btn).setVisibility(View.VISIBLE);
			// A zero count means there is no history: the empty label is shown and the load-more
			// row is hidden.
			if(response.getInt(0)==0){
				findViewById(R.id.chat_load_more_wrap).setVisibility(View.GONE);
				findViewById(R.id.chat_empty_label).setVisibility(View.VISIBLE);
				return;
			}else{
				int lastDate=response.getJSONObject(1).getInt("date");
				// Whole days since the epoch. For example, date 1700000000 gives
				// (1700000000-56000)/86400 = 19675.
				int lastDay=(lastDate-lastDate%86400)/86400;
				for(int i=1;i<response.length();i++){
					JSONObject jmsg=response.getJSONObject(i);
					int date=jmsg.getInt("date");
					int day=(date-date%86400)/86400;
					// When the day changes, the label for the previous day is inserted above that
					// day's messages. For example, with days 19675, 19675, 19674, the label for
					// 19675 goes in before the third message is added. The lastDay!=0 test skips a
					// zero day.
					if(lastDay!=day && lastDay!=0)
						addServiceMessage(Connector.formatDateDay(lastDate), false);
					Message msg=new Message();
					msg.text=jmsg.getString("body");
					msg.params=new HashMap<String, String>();
					// Marks the message as outgoing when the sender is the logged-in user.
					msg.out=jmsg.getInt("from_id")==Connector.uid;
					msg.id=jmsg.getInt("mid");
					// In conferences, the sender id is kept in params under "from" so addMessage
					// and onClick can look up that sender's photo and profile.
					if(state.isConference && jmsg.getInt("from_id")!=Connector.uid)
						msg.params.put("from", jmsg.getString("from_id"));
					// Each attachment becomes a pair of params: attachN_type, and attachN as
					// owner_id_itemid. N starts at 1, which matches the loop in addMessage.
					if(jmsg.has("attachments")){
						JSONArray jattach=jmsg.getJSONArray("attachments");
						for(int j=0;j<jattach.length();j++){
							String type=jattach.getJSONObject(j).getString("type");
							JSONObject att=jattach.getJSONObject(j).getJSONObject(type);
							msg.params.put("attach"+(j+1)+"_type", type);
							if(type.equals("photo")) msg.params.put("attach"+(j+1), att.getInt("owner_id")+"_"+att.getInt("pid"));
							if(type.equals("video")) msg.params.put("attach"+(j+1), att.getInt("owner_id")+"_"+att.getInt("vid"));
							if(type.equals("audio")) msg.params.put("attach"+(j+1), att.getInt("owner_id")+"_"+att.getInt("aid"));
							if(type.equals("doc")) msg.params.put("attach"+(j+1), att.getInt("owner_id")+"_"+att.getInt("did"));
						}
					}
					msg.time=date;
					// Passing smooth=false makes the bubble go to the top of the column.
					addMessage(msg, jmsg.getInt("from_id")==Connector.uid, false, date);
					// The oldest message in the page always gets its own day label above it.
					if(i==response.length()-1)
						addServiceMessage(Connector.formatDateDay(date), false);
					lastDay=day;
					lastDate=date;
					// Unread messages are collected here and marked read in one call below.
					if(jmsg.getInt("read_state")==0)
						state.unreadIDs.add(jmsg.getInt("mid"));
				}
				// When the reported count equals the number of bubbles added, there is nothing
				// more to load.
				if(response.getInt(0)==state.offset){
					findViewById(R.id.chat_load_more_wrap).setVisibility(View.GONE);
				}else{
					findViewById(R.id.chat_load_more_wrap).setVisibility(View.VISIBLE);
				}
			}
		}catch(Exception x){Log.w("vk", x);}
		// Runs even after a parse failure, so ids collected before the exception are still marked
		// read.
		if(state.unreadIDs.size()>0){
			int[] ids=new int[state.unreadIDs.size()];
			for(int i=0;i<state.unreadIDs.size();i++){
				ids[i]=state.unreadIDs.elementAt(i);
			}
			Connector.markMessagesAsRead(ids);
			state.unreadIDs.clear();
			state.messagesToAdd.clear();
		}
		if(findViewById(R.id.chat_scrollview)!=null){
			// On the first page the scroll is posted so it runs after layout. Scrolling to 99999
			// lands at the bottom because ScrollView clamps the position. Later pages set
			// addingContentAtTop instead.
			if(first_time){
				((ScrollView)findViewById(R.id.chat_scrollview)).post(new Runnable(){
					public void run(){
						((ScrollView)findViewById(R.id.chat_scrollview)).scrollTo(0, 99999);
					}
				});
			}else{
				((OverScrollView)findViewById(R.id.chat_scrollview)).addingContentAtTop=true;
			}
			findViewById(R.id.chat_load_more_btn).setEnabled(true);
		}
	}
	
	/**
	 * Builds a ChatBubble from the HTML text plus attachment markers and adds it to chat_scroll.
	 * Incoming messages already in receivedIDs return null and add nothing. Every added bubble
	 * increments state.offset.
	 */
	public View addMessage(Message msg, boolean out, boolean smooth, int time){
		// Only incoming messages are deduplicated; outgoing ones are always added.
		if(!out){
			if(state.receivedIDs.contains(msg.id)){
				return null;
			}
			state.receivedIDs.add(msg.id);
		}
		String text=msg.text;
		if(findViewById(R.id.chat_empty_label).getVisibility()==View.VISIBLE)
			findViewById(R.id.chat_empty_label).setVisibility(View.GONE);
		// Reads attach1_type up to attach10_type and stops at the first gap. Each attachment adds
		// an img tag whose src is resolved by ChatBubble.ImgGetter, followed by a green label.
		for(int i=1;i<=10;i++){
			if(msg.params==null) break;
			if(msg.params.containsKey("attach"+i+"_type")){
				String type=msg.params.get("attach"+i+"_type");
				if(text.length()>0) text+="<br/>";
				text+="<img src='";
				if(type.equals("audio")) text+="1'/> <font color='#00FF00'>"+getResources().getString(R.string.audio);
				if(type.equals("video")) text+="2'/> <font color='#00FF00'>"+getResources().getString(R.string.video);
				if(type.equals("photo")) text+="3'/> <font color='#00FF00'>"+getResources().getString(R.string.photo);
				if(type.equals("doc")) text+="4'/> <font color='#00FF00'>"+getResources().getString(R.string.doc);
				text+="</font>";
			}else break;
		}
		// The Message is stored as the tag so that onClick and removeMessage can read it back.
		final ChatBubble t=new ChatBubble(this, Html.fromHtml(text, new ChatBubble.ImgGetter(), null), out, state.isConference);
		t.setTag(msg);
		t.setOnClickListener(this);
		// In conferences, outgoing bubbles use the user's own photo. Incoming bubbles use the
		// photo cached in state.userPhotos, or fetch the sender's profile, cache its photo and
		// profile, and set the image through runOnUiThread.
		if(state.isConference){
			if(out){
				((ImageView)t.findViewById(1)).setImageBitmap(Connector.myPhotoBitmap);
			}else{
				if(state.isConference && msg.params!=null){
					if(state.userPhotos.containsKey(Integer.parseInt(msg.params.get("from")))){
						((ImageView)t.findViewById(1)).setImageBitmap(state.userPhotos.get(Integer.parseInt(msg.params.get("from"))));
					}else{
						final int sid=Integer.parseInt(msg.params.get("from"));
						new APIRequest("getProfiles").param("uids", sid)
							.param("fields", Connector.displayDensity>1.0f ? "photo_medium_rec" : "photo_rec").handler(new APIRequest.APIHandler(){
								public void success(JSONObject dat){
									try{
										JSONObject o=dat.getJSONArray("response").getJSONObject(0);
										final Bitmap bmp=ImageCache.get(o.getString(Connector.displayDensity>1.0f ? "photo_medium_rec" : "photo_rec"));
										state.userPhotos.put(sid, bmp);
										final UserProfile pr=new UserProfile();
										pr.firstName=o.getString("first_name");
										pr.fullName=o.getString("first_name")+" "+o.getString("last_name");
										pr.photo=o.getString(Connector.displayDensity>1.0f ? "photo_medium_rec" : "photo_rec");
										pr.uid=o.getInt("uid");
										state.knownConfUsers.put(pr.uid, pr);
										runOnUiThread(new Runnable(){
											public void run(){
												((ImageView)t.findViewById(1)).setImageBitmap(bmp);
											}
										});
									}catch(Exception x){}
								}
						}).exec(t);
					}
				}
			}
		}
		// smooth appends at the bottom for new messages; otherwise the view is inserted at the top
		// for history.
		if(smooth){
			((ViewGroup)findViewById(R.id.chat_scroll)).addView(t);
			views.add(t);
		}else{
			((ViewGroup)findViewById(R.id.chat_scroll)).addView(t, 0);
			views.insertElementAt(t, 0);
		}
		// offset also counts sent bubbles, so it measures everything shown and not only fetched
		// history.
		state.offset++;
		return t;
	}
	
	
	/**
	 * Adds a small, centred grey label, such as a day separator, using the same top-or-bottom
	 * placement as addMessage.
	 */
	public void addServiceMessage(String text, boolean smooth){
		TextView t=new TextView(this);
		t.setTextColor(0xFF7E8B9F);
		t.setGravity(Gravity.CENTER_HORIZONTAL);
		t.setText(Html.fromHtml("<small><b>"+text+"</b></small>"));
		if(smooth){
			((ViewGroup)findViewById(R.id.chat_scroll)).addView(t);
			views.add(t);
		}else{
			((ViewGroup)findViewById(R.id.chat_scroll)).addView(t, 0);
			views.insertElementAt(t, 0);
		}
	}
	
	/**
	 * A null response is ignored. For conferences, the distinct sender ids are joined into a comma
	 * list (for example 5,9,12) and fetched in one getProfiles request. Photos and profiles are
	 * cached before the page is laid out.
	 */
	public void dataLoaded(JSONArray response){
		if(response!=null){
			try{
				if(state.isConference){
					Vector<Integer> uids=new Vector<Integer>();
					for(int i=1;i<response.length();i++){
						JSONObject o=response.getJSONObject(i);
						int id=o.getInt("from_id");
						if(!uids.contains(id))
							uids.add(id);
					}
					String uidList="";
					for(int i=0;i<uids.size();i++){
						uidList+=uids.elementAt(i);
						if(i<uids.size()-1)
							uidList+=",";
					}
					new APIRequest("getProfiles").param("uids", uidList)
						.param("fields", Connector.displayDensity>1.0f ? "photo_medium_rec" : "photo_rec").handler(new APIRequest.APIHandler(){
							public void success(JSONObject dat){
								try{
									JSONArray res=dat.getJSONArray("response");
									Vector<String> photos=new Vector<String>();
									Vector<Integer> uids=new Vector<Integer>();
									for(int i=0;i<res.length();i++){
										JSONObject o=res.getJSONObject(i);
										UserProfile pr=new UserProfile();
										pr.firstName=o.getString("first_name");
										pr.fullName=o.getString("first_name")+" "+o.getString("last_name");
										pr.photo=o.getString(Connector.displayDensity>1.0f ? "photo_medium_rec" : "photo_rec");
										pr.uid=o.getInt("uid");
										photos.add(pr.photo);
										uids.add(pr.uid);
										state.knownConfUsers.put(pr.uid, pr);
									}
									for(int i=0;i<photos.size();i++){
										Bitmap bmp=ImageCache.get(photos.elementAt(i));
										state.userPhotos.put(uids.elementAt(i), bmp);
									}
									
								}catch(Exception x){Log.w("vk", x);}
								// Placed after the catch, so the page is still shown if the
								// profile parsing fails.
								runOnUiThread(new Runnable(){
									public void run(){
										finishProcessingData(response);
									}
								});
							}
					}).exec();
				}else{
					finishProcessingData(response);
				}
			}catch(Exception x){}
		}
	}
	
	/**
	 * Fetches the peer's photo on a background thread and sets it on the UI thread.
	 */
	public void loadPhoto(){
		new Thread(new Runnable(){
			public void run(){
				final Bitmap bmp=ImageCache.get(profile.photo);
				runOnUiThread(new Runnable(){
					public void run(){
						((ImageView)findViewById(R.id.chat_user_photo)).setImageBitmap(bmp);
					}
				});
			}
		}).start();
	}
	
	/**
	 * Opens MessageViewActivity for the tapped bubble. The sender details come from knownConfUsers
	 * in conferences, from the peer profile in one-to-one chats, and outgoing messages pass only
	 * the user's own id. Any failure, such as an unknown conference sender, is swallowed and
	 * nothing opens.
	 */
	public void onClick(View v){
		try{
			Connector.setViewSel(v);
			Intent _i=new Intent(this, MessageViewActivity.class);
			_i.putExtra("msg", (Parcelable)v.getTag());
			Message msg=(Message)v.getTag();
			if(!msg.out){
				if(state.isConference){
					UserProfile pr=state.knownConfUsers.get(Integer.parseInt(msg.params.get("from")));
					_i.putExtra("sender_name", pr.fullName);
					_i.putExtra("sender_photo", pr.photo);
					_i.putExtra("sender", Integer.parseInt(msg.params.get("from")));
				}else{
					_i.putExtra("sender_name", profile.fullName);
					_i.putExtra("sender_photo", profile.photo);
					_i.putExtra("sender", profile.uid);
				}
			}else{
				_i.putExtra("sender", Connector.uid);
			}
			_i.putExtra("peer", profile.uid);
			startActivity(_i);
		}catch(Exception x){}
	}
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		customTitleResID=R.layout.window_chat_title;
		// Finishing the old instance keeps a single chat screen alive, and instance is pointed at
		// this one.
		if(instance!=null){
			instance.finish();
		}
		instance=this;
		profile=getIntent().getParcelableExtra("profile");
		setTitle(profile.fullName);
		// Looks for an existing ChatState whose peer uid matches the profile passed in the intent.
		for(int i=0;i<Connector.openChats.size();i++){
			if(Connector.openChats.elementAt(i).profile.uid==profile.uid){
				state=Connector.openChats.elementAt(i);
				break;
			}
		}
		// Inflates a fresh layout when there is no saved view tree. Otherwise the tree is detached
		// from its old parent before setContentView, because a view can have only one parent.
		if(state==null || state.rootView==null){
			setContentView(R.layout.chat);
			((EditText)findViewById(R.id.chat_msg_edit)).addTextChangedListener(new TextWatcher(){
				public void afterTextChanged(Editable s){}
				public void beforeTextChanged(CharSequence s, int start, int count, int after){}
				public void onTextChanged(CharSequence s, int start, int before, int count){
					if(sendBtn!=null){
						if(s.length()==0){
							if(sendBtn.isEnabled()) sendBtn.setEnabled(false);
						}else{
							if(!sendBtn.isEnabled()) sendBtn.setEnabled(true);
						}
					}
				}
			});
			((ProgressBar)findViewById(R.id.chat_load_more_progress)).setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_blue));
			((ProgressBar)findViewById(R.id.chat_load_more_progress_big)).setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_blue));
			((OverScrollView)findViewById(R.id.chat_scrollview)).isAligned=true;
			// Two zero-size views with ids 5 and 6 are placed at the start and the end of
			// chat_scroll_inner before OverScrollView.init runs.
			View v=new View(this);
			v.setId(5);
			v.setLayoutParams(new LinearLayout.LayoutParams(0,0));
			((ViewGroup)findViewById(R.id.chat_scroll_inner)).addView(v, 0);
			v=new View(this);
			v.setId(6);
			v.setLayoutParams(new LinearLayout.LayoutParams(0,0));
			((ViewGroup)findViewById(R.id.chat_scroll_inner)).addView(v);
			((OverScrollView)findViewById(R.id.chat_scrollview)).init();
		}else{
			// reuse the view hierarchy kept from the previous instance of this chat
			if(state.rootView.getParent()!=null)
				((ViewGroup)state.rootView.getParent()).removeView(state.rootView);
			setContentView(state.rootView);
		}
		// A reattached tree already holds its history. Only a fresh layout shows progress, creates
		// and registers the state if needed, and loads the first page.
		if(state!=null && state.rootView!=null){
			state.isForeground=state.isActive=true;
		}else{
			showProgress();
			if(state==null){
				state=new ChatState(profile);
				if(!Connector.openChats.contains(state))
					Connector.openChats.add(state);
			}
			state.isForeground=state.isActive=true;
			
			Connector.loadMessagesHistory(this);
			
			if(findViewById(R.id.chat_send_btn)!=null && findViewById(R.id.chat_send_btn).isEnabled()) findViewById(R.id.chat_send_btn).setEnabled(false);
		}
		sendBtn=findViewById(R.id.chat_send_btn);
		sendBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				sendMessage(((EditText)findViewById(R.id.chat_msg_edit)).getText().toString(), true);
			}
		});
		// On a reused tree, pending messages are appended at the bottom stamped with the current
		// time, their unread ids are marked read, and the view scrolls down.
		if(state.rootView!=null){
			if(state.messagesToAdd.size()>0){
				for(int i=0;i<state.messagesToAdd.size();i++){
					addMessage(state.messagesToAdd.elementAt(i), state.messagesToAdd.elementAt(i).out, true, (int)(System.currentTimeMillis()/1000l));
				}
				int[] ids=new int[state.unreadIDs.size()];
				for(int i=0;i<state.unreadIDs.size();i++){
					ids[i]=state.unreadIDs.elementAt(i);
				}
				Connector.markMessagesAsRead(ids);
				state.unreadIDs.clear();
			}
			state.messagesToAdd.clear();
			scrollToBottom();
		}
		if(!state.isConference)
			loadPhoto();
		findViewById(R.id.chat_load_more_btn).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				findViewById(R.id.chat_load_more_btn).setVisibility(View.INVISIBLE);
				findViewById(R.id.chat_load_more_progress).setVisibility(View.VISIBLE);
				findViewById(R.id.chat_load_more_btn).setEnabled(false);
				Connector.loadMessagesHistory(ChatActivity.this);
			}
		});
		findViewById(R.id.chat_user_photo).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				Intent intent=new Intent(ChatActivity.this, WallActivity.class);
				intent.putExtra("wall_id", state.profile.uid);
				startActivity(intent);
			}
		});
		// Conferences show no single peer photo in the title bar.
		if(state.isConference)
			findViewById(R.id.title_photo_frame).setVisibility(MainActivity.showBack ? View.INVISIBLE : View.GONE);
		findViewById(R.id.title_text_view).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				((ScrollView)findViewById(R.id.chat_scrollview)).smoothScrollTo(0, 0);
			}
		});
	}
	
	/**
	 * Keeps chat_root in state.rootView and detaches it, so the next onCreate for this peer can
	 * reattach the same bubbles without reloading them.
	 */
	public void onDestroy(){
		if(state!=null){
			if(instance==this)
				instance=null;
			// The null check guards against a layout that was never inflated.
			if(findViewById(R.id.chat_root)!=null){
				state.rootView=findViewById(R.id.chat_root);
				((ViewGroup)findViewById(R.id.chat_root).getParent()).removeView(findViewById(R.id.chat_root));
			}
			state.isForeground=state.isActive=false;
		}
		super.onDestroy();
	}
	
	/**
	 * isForeground is cleared while paused; isActive stays set until onDestroy.
	 */
	public void onPause(){
		if(state!=null)
			state.isForeground=false;
		super.onPause();
	}
	
	/**
	 * Messages that went unread while the screen was in the background are marked read on return.
	 */
	public void onResume(){
		state.isForeground=true;
		super.onResume();
		if(state.unreadIDs.size()>0){
			int[] ids=new int[state.unreadIDs.size()];
			for(int i=0;i<state.unreadIDs.size();i++){
				ids[i]=state.unreadIDs.elementAt(i);
			}
			Connector.markMessagesAsRead(ids);
			state.unreadIDs.clear();
		}
	}
	
	/**
	 * Finds the first bubble whose Message matches both time and id and removes it. If none
	 * matches, nothing changes.
	 */
	public void removeMessage(Message msg){
		View v1=null;
		ViewGroup sc=(ViewGroup)findViewById(R.id.chat_scroll);
		for(int i=0;i<sc.getChildCount();i++){
			// Children without a tag, such as day labels, are skipped.
			if(sc.getChildAt(i).getTag()!=null && ((Message)sc.getChildAt(i).getTag()).time==msg.time && ((Message)sc.getChildAt(i).getTag()).id==msg.id){
				v1=sc.getChildAt(i);
				break;
			}
		}
		if(v1!=null) ((ViewGroup)findViewById(R.id.chat_scroll)).removeView(v1);
	}
	
	/**
	 * Auto-scrolls only when the user is already at the bottom or the content is shorter than the
	 * viewport, so reading older messages is not interrupted.
	 */
	public void scrollToBottom(){
		if(((ScrollView)findViewById(R.id.chat_scrollview)).getScrollY()==((ScrollView)findViewById(R.id.chat_scrollview)).getChildAt(0).getHeight()-findViewById(R.id.chat_scrollview).getHeight() ||
	      ((ScrollView)findViewById(R.id.chat_scrollview)).getChildAt(0).getHeight()<findViewById(R.id.chat_scrollview).getHeight()){
				findViewById(R.id.chat_scrollview).post(new Runnable(){
					public void run(){
						((ScrollView)findViewById(R.id.chat_scrollview)).smoothScrollTo(0, 99999);
					}
				});
	    }
	}
	
	/**
	 * Empty text is ignored. When animate is true, the field is cleared and a bubble is added at
	 * once. The request then runs only if the LongPollService semaphore is free; otherwise the raw
	 * text is queued. Finally the dialog entry for this peer moves to the front of
	 * DialogsActivity.dialogs.
	 */
	public void sendMessage(String msg, boolean animate){
		if(msg.length()==0) return;
		final Message mmsg=new Message();
		View msgView=null;
		if(animate){			
			((EditText)findViewById(R.id.chat_msg_edit)).setText("");
			// The escaping applies only to the displayed copy; the request sends the unescaped
			// msg.
			mmsg.text=msg.replace("<", "&lt;").replace("\n", "<br/>");
			mmsg.out=true;
			mmsg.time=(int)(System.currentTimeMillis()/1000l);
			msgView=addMessage(mmsg, true, true, (int)(System.currentTimeMillis()/1000));
			findViewById(R.id.chat_scrollview).post(new Runnable(){
				public void run(){
					((ScrollView)findViewById(R.id.chat_scrollview)).smoothScrollTo(0, 99999);
				}
			});
		}
		try{
			// Holding the permit keeps only one send in flight. It is released in both success and
			// fail, and each release sends the next queued text.
			if(!LongPollService.addOwnMessage.tryAcquire()){
				msgQueue.add(msg);
				return;
			}
		}catch(Exception x){}
		final View msgView_=msgView;
		APIRequest req=new APIRequest("messages.send");
		// peer ids from 2000000000 up are group chats
		if(profile.uid<2000000000)
			req.param("uid", profile.uid);
		else
			req.param("chat_id", (profile.uid-2000000000)+"");
		req.param("message", msg).param("type", "1")
			.handler(new APIRequest.APIHandler(){
				public void success(JSONObject dat){
					int mid=dat.optInt("response");
					// The returned id is recorded in state.sentIDs and stored on the shown
					// Message.
					state.sentIDs.add(mid);
					mmsg.id=mid;
					LongPollService.addOwnMessage.release();
					if(msgQueue.size()>0){
						sendMessage(msgQueue.remove(0), false);
					}
				}
				public void fail(int eid, String ename){
					LongPollService.addOwnMessage.release();
					if(msgQueue.size()>0){
						sendMessage(msgQueue.remove(0), false);
					}
					mmsg.sendFailed=true;
					// Error code 7 gets a dialog and every other error gets a toast. In both cases
					// the bubble, if any, gets the error background.
					if(eid==7){
						new AlertDialog.Builder(ChatActivity.this)
						.setTitle(R.string.msg_not_sent_title)
						.setMessage(R.string.msg_not_sent)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setPositiveButton(R.string.ok, null)
						.show();
					}else{
						Toast.makeText(ChatActivity.this, R.string.msg_error, Toast.LENGTH_LONG).show();
					}
					
					if(msgView_!=null) msgView_.setBackgroundResource(R.drawable.ic_message_error);
				}
			})
			.exec(this);
		// Runs when the request is issued, not when it succeeds, so the dialog list updates even
		// for a send that later fails.
		int dlgPos=-1;
		for(int i=0;i<DialogsActivity.dialogs.size();i++){
			if(DialogsActivity.dialogs.elementAt(i).profile.uid==profile.uid){
				dlgPos=i;
				break;
			}
		}
		// A peer with no entry gets a new one at the front. An existing entry is removed and
		// reinserted at index 0 with the new text and time.
		if(dlgPos==-1){
			DialogsActivity.DialogEntry e=new DialogsActivity.DialogEntry();
			e.lastMessage=msg;
			e.profile=profile;
			e.time=(int)(System.currentTimeMillis()/1000l);
			DialogsActivity.dialogs.add(0, e);
		}else{
			DialogsActivity.DialogEntry e=DialogsActivity.dialogs.remove(dlgPos);
			e.lastMessage=msg;
			e.time=(int)(System.currentTimeMillis()/1000l);
			DialogsActivity.dialogs.add(0, e);
		}
	}
}
