/*
 * Shows one chat message in the wall-post layout, with the like and comment widgets hidden. If the
 * launching intent carries a "msg" parcel, the text, time and direction come straight from it.
 * Otherwise only the id and direction are known, and loadInfo fetches the body through
 * messages.getById. loadInfo also renders audio, video, photo and doc attachments into the attach
 * container. Any options-menu item deletes the message through messages.delete, and a message
 * whose send failed offers a resend; both paths call into ChatActivity.instance to update the chat
 * list.
 */
package com.syvitix.android;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import com.syvitix.android.APIRequest.APIHandler;

public class MessageViewActivity extends CustomTitleActivity {


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wall_view);
		
		findViewById(R.id.wall_view_nlikesw).setVisibility(View.GONE);
		findViewById(R.id.wall_view_comment_box).setVisibility(View.GONE);
		
		// loadFull is true exactly when no parcel was passed. In that case msg stays null, which
		// is why every later use of msg is guarded by !loadFull or by a short-circuit on it.
		loadFull=!getIntent().hasExtra("msg");
		
		if(!loadFull){
			msg=getIntent().getParcelableExtra("msg");
			((TextView)findViewById(R.id.wall_view_post)).setText(Html.fromHtml(msg.text));
			((TextView)findViewById(R.id.wall_view_time)).setText(Connector.formatDate(getResources(), msg.time));
		
			// Linkify runs after setText so it scans the text already rendered from HTML, adding
			// URL spans for emails, phone numbers and web addresses.
			Linkify.addLinks((TextView)findViewById(R.id.wall_view_post), Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.WEB_URLS);
			// If the text is not a Spannable the cast throws; the exception is ignored and the
			// links keep their default underline.
			try{
				stripUnderlines((Spannable)((TextView)findViewById(R.id.wall_view_post)).getText());
			}catch(Exception ex){}
			// An empty body hides the text view and gives the attach block a 7dp top gap instead,
			// scaled by displayDensity (density 2.0 gives 14 px).
			if(msg.text.length()==0){
				findViewById(R.id.wall_view_post).setVisibility(View.GONE);
				findViewById(R.id.wall_view_attach).setPadding(0, (int)(7*Connector.displayDensity), 0, 0);
			}
			
			// msgID comes from the parcel here; in the other branch it comes from the "msg_id"
			// extra, which defaults to 0 when missing.
			isOut=msg.out;
			msgID=msg.id;
		}else{
			// The profile button stays hidden until loadInfo has filled in the body, where it is
			// shown again.
			findViewById(R.id.wall_view_profile_btn).setVisibility(View.GONE);
			isOut=getIntent().getBooleanExtra("is_out", false);
			msgID=getIntent().getIntExtra("msg_id", 0);
		}
		
		// Outgoing messages use the user's own cached photo and name. Incoming ones take the name
		// from "sender_name" and load the photo on a background thread.
		if(isOut){
			((ImageView)findViewById(R.id.wall_user_photo)).setImageBitmap(Connector.myPhotoBitmap);
			((TextView)findViewById(R.id.wall_view_poster_name)).setText(Connector.myName);
		}else{
			((TextView)findViewById(R.id.wall_view_poster_name)).setText(getIntent().getStringExtra("sender_name"));
			loadPhoto();
		}
		

		findViewById(R.id.wall_view_profile_btn).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Connector.setViewSel(v);
				Intent intent=new Intent(MessageViewActivity.this, WallActivity.class);
				// Opens the user's own wall for outgoing messages; otherwise it opens the "sender"
				// extra's wall, which is 0 if that extra is absent.
				intent.putExtra("wall_id", isOut ? Connector.uid : getIntent().getIntExtra("sender", 0));
				startActivity(intent);
			}
		});

		// A parcelled message is refetched only when its params mark a first attachment; a full
		// load always fetches, since even the body is missing.
		boolean loadInfo=loadFull || (msg.params!=null && msg.params.containsKey("attach1_type"));
		
		if(loadInfo) loadInfo();


		// Two zero-size views with ids 5 and 6 are placed at the start and end of the comment
		// container before the scroll view is initialised.
		View el1=new View(this);
		el1.setId(5);
		el1.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
		el1.setBackgroundColor(0xfff1f1f1);
		((ViewGroup)findViewById(R.id.wall_comments_inner)).addView(el1, 0);
		        					
		el1=new View(this);
		el1.setId(6);
		el1.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
		((ViewGroup)findViewById(R.id.wall_comments_inner)).addView(el1);
		        					
		((OverScrollView)findViewById(R.id.wall_comments_scrollview)).init();

		// For a failed send, an error line and a resend button are appended under the post. resend
		// is reachable only through this button, so msg is non-null there.
		if(!loadFull && msg.sendFailed){
			TextView err=new TextView(this);
			err.setText(R.string.msg_error);
			err.setGravity(Gravity.CENTER);
			err.setTextColor(0xff777777);
			err.setPadding(0, 0, 0, (int) (10 * Connector.displayDensity));
			LinearLayout root=(LinearLayout)findViewById(R.id.wall_view_scroll);
			root.setOrientation(LinearLayout.VERTICAL);
			root.addView(err);
			Button btn=(Button)View.inflate(this, R.layout.blue_button, null);
			btn.setText(R.string.msg_resend);
			btn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					resend();
				}
			});
			root.addView(btn);
			
		}


	}

	/**
	 * Null whenever loadFull is true.
	 */
	Message msg;
	boolean isOut;
	int msgID;
	int senderID;
	boolean loadFull=false;

	/**
	 * Puts a centred spinner in the attach container; a successful response clears it with
	 * removeAllViews before adding anything. The response is read as a "response" array whose
	 * element 1 is the message object.
	 */
	public void loadInfo(){
		findViewById(R.id.wall_view_attach).setVisibility(View.VISIBLE);
		ProgressBar pb=new ProgressBar(this);
		pb.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
		LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity=Gravity.CENTER_HORIZONTAL;
		pb.setLayoutParams(lp);
		((ViewGroup)findViewById(R.id.wall_view_attach)).addView(pb);
		new APIRequest("messages.getById").param("mid", msgID)
			.handler(new APIHandler() {
				@Override
				public void success(JSONObject resp) {
					try{
						((ViewGroup)findViewById(R.id.wall_view_attach)).removeAllViews();
						// A full load repeats onCreate's body, date, link and empty-body handling,
						// using the "body" and "date" fields.
						if(loadFull){
							JSONObject post=resp.getJSONArray("response").getJSONObject(1);
							
							((TextView)findViewById(R.id.wall_view_post)).setText(Html.fromHtml(post.getString("body")));
							((TextView)findViewById(R.id.wall_view_time)).setText(Connector.formatDate(getResources(), post.getInt("date")));
						
							Linkify.addLinks((TextView)findViewById(R.id.wall_view_post), Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.WEB_URLS);
							try{
								stripUnderlines((Spannable)((TextView)findViewById(R.id.wall_view_post)).getText());
							}catch(Exception ex){}
							if(post.getString("body").length()==0){
								findViewById(R.id.wall_view_post).setVisibility(View.GONE);
								findViewById(R.id.wall_view_attach).setPadding(0, (int)(7*Connector.displayDensity), 0, 0);
							}
							

							findViewById(R.id.wall_view_profile_btn).setVisibility(View.VISIBLE);
						}
						
						
						// resp is narrowed to the message object so the attachment loop reads from
						// it.
						resp=resp.getJSONArray("response").getJSONObject(1);
						
						
						// If "attachments" is absent, getJSONArray throws and the catch below only
						// logs it; the spinner is already gone and nothing is added.
						JSONArray attach=resp.getJSONArray("attachments");
						for(int i=0;i<attach.length();i++){
							JSONObject jatt=attach.getJSONObject(i);
							// Each attachment nests its data under a key equal to its type, e.g.
							// {"type":"photo","photo":{...}}. Types other than the four handled
							// below are skipped.
							JSONObject att=jatt.getJSONObject(jatt.getString("type"));
							String type=jatt.getString("type");
					        if("audio".equals(type)){
					        	AudioAttachView aview=(AudioAttachView) View.inflate(MessageViewActivity.this, R.layout.attach_audio, null);
					        	// Every field of the audio object is copied into adata as a string
					        	// for the view.
					        	HashMap<String, String> adata=new HashMap<String, String>();
					        	Iterator<String> itr=att.keys();
					        	while(itr.hasNext()){
					        		String _key=itr.next();
					        		adata.put(_key, att.getString(_key));
					        	}
					        	aview.setData(att.optString("performer"), att.optString("title"), adata, att.optInt("duration"));
					        	aview.eToReturn=null;
					        	aview.intentToReturn=getIntent();
					        	aview.setPadding(0, 0, 0, (int)(7*Connector.displayDensity));
					        	((ViewGroup)findViewById(R.id.wall_view_attach)).addView(aview);
					        	// Layout params are set after addView so the audio view spans the
					        	// full width.
					        	aview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					        }
					        if("video".equals(type)){
					        	VideoAttachView aview=(VideoAttachView) View.inflate(MessageViewActivity.this, R.layout.attach_video, null);
					        	// The id is owner_id, an underscore, then vid; owner 12 and vid
					        	// 345 give "12_345", and a missing field becomes 0.
					        	aview.vid=att.optInt("owner_id")+"_"+att.optInt("vid");
					        	aview.vtitle=att.optString("title");
					        	aview.setPadding(0, 0, 0, (int)(7*Connector.displayDensity));
					        	((ViewGroup)findViewById(R.id.wall_view_attach)).addView(aview);
					        	
					        }
					        if("photo".equals(type)){
					        	// Passes the small src and the larger src_big image addresses.
					        	PhotoAttachView aview=new PhotoAttachView(MessageViewActivity.this, att.optString("src"), att.optString("src_big"));
					        	aview.setPadding(0, 0, 0, (int)(7*Connector.displayDensity));
					        	((ViewGroup)findViewById(R.id.wall_view_attach)).addView(aview);
					        }
					        if("doc".equals(type)){
					        	DocAttachView aview=(DocAttachView) View.inflate(MessageViewActivity.this, R.layout.attach_doc, null);
					        	// A missing size becomes 0.
					        	aview.setData(att.optString("title"), att.optString("url"), att.optInt("size"));
					        	aview.setPadding(0, 0, 0, (int)(7*Connector.displayDensity));
					        	((ViewGroup)findViewById(R.id.wall_view_attach)).addView(aview);
					        }
						}
					}catch(Exception x){
						Log.w("vk", x);
					}
				}
			})
			.exec(findViewById(R.id.wall_user_photo));
		
	}

	/**
	 * ImageCache.get runs on a new thread, and the bitmap is then posted back to the UI thread,
	 * where Android requires view changes to happen.
	 */
	public void loadPhoto(){
		new Thread(new Runnable(){
			public void run(){
				final Bitmap bmp=ImageCache.get(getIntent().getStringExtra("sender_photo"));
				runOnUiThread(new Runnable(){
					public void run(){
						((ImageView)findViewById(R.id.wall_user_photo)).setImageBitmap(bmp);
					}
				});
			}
		}).start();
	}
	/**
	 * Keeps URLSpan's click behaviour but switches off the underline after the parent has styled
	 * the paint.
	 */
	private class URLSpanNoUnderline extends URLSpan {
	    public URLSpanNoUnderline(String url) {
	        super(url);
	    }

	    @Override public void updateDrawState(TextPaint ds) {
	        super.updateDrawState(ds);
	        ds.setUnderlineText(false);
	    }
	}


	/**
	 * Replaces each URLSpan with a URLSpanNoUnderline over the same range. The Spannable is
	 * changed in place, and the same object is returned.
	 */
	private Spannable stripUnderlines(Spannable s) {
	    for (URLSpan span : s.getSpans(0, s.length(), URLSpan.class)) {
	        int st = s.getSpanStart(span);
	        int en = s.getSpanEnd(span);
	        s.removeSpan(span);
	        s.setSpan(new URLSpanNoUnderline(span.getURL()), st, en, 0);
	    }
	    return s;
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.wallview, menu);
		return true;
	}


	/**
	 * Any selected item deletes the message.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		deleteMessage();
		return true;
	}
	
	/**
	 * A non-cancelable dialog blocks the screen until the request answers. Success removes the
	 * message from the chat list (only when msg exists) and closes the screen; failure shows a
	 * toast and stays.
	 */
	public void deleteMessage(){
		final ProgressDialog pdlg=new ProgressDialog(MessageViewActivity.this);
		pdlg.setMessage(getResources().getString(R.string.loading));
		pdlg.setCancelable(false);
		pdlg.show();
		new APIRequest("messages.delete").param("mid", msgID)
			.handler(new APIHandler() {
				
				@Override
				public void success(JSONObject resp) {
					pdlg.dismiss();
					if(!loadFull)
						ChatActivity.instance.removeMessage(msg);
					finish();
				}
				
				@Override
				public void fail(int ecode, String emsg) {
					pdlg.dismiss();
					Toast.makeText(MessageViewActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
				}
			})
			.exec(MessageViewActivity.this);
		
	}
	
	/**
	 * Closes this screen, drops the failed message from the chat list and sends its text again.
	 */
	public void resend(){
		finish();
		ChatActivity.instance.removeMessage(msg);
		ChatActivity.instance.sendMessage(msg.text, true);
	}
}
