/*
 * Shows one photo with its description, date, likes and owner, lists its comments and lets the
 * user post a new one. onCreate builds the header and a progress spinner, then starts two API
 * requests: loadUserProfile fills in the owner's name and picture, and loadComments fetches up to
 * 100 comments with their authors' profiles in a single call. Both loading and sending comments
 * end in displayComments, which appends one inflated row per comment to wall_view_scroll and
 * records it in commentViews. Author pictures are not fetched there; onScrollEnd walks
 * commentViews and hands only rows near the visible area to an ImageLoader, while the rest show a
 * placeholder.
 */
package com.syvitix.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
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

public class PhotoCommentsActivity extends CustomTitleActivity implements OverScrollView.OnScrollEndListener {
	
	private Photo photo;
	private ProgressBar commentsProgress;
	/**
	 * Every comment row added so far, in display order; onScrollEnd reads it to decide which
	 * author pictures to load.
	 */
	private Vector<View> commentViews=new Vector<View>();
	
	/**
	 * Rows are appended after whatever wall_view_scroll already holds, so the spinner added in
	 * onCreate stays above them. Mention tokens such as "[id123|Name]" in the text are reduced to
	 * "Name". The author picture URL goes into the ImageView's tag and the comment into the row's
	 * tag; picture loading is left to onScrollEnd.
	 */
	private void displayComments(NewsComment[] comments){
		LinearLayout wrap=(LinearLayout)findViewById(R.id.wall_view_scroll);
		for(NewsComment cmnt:comments){
			View cv=View.inflate(this, R.layout.wall_comment, null);
			((TextView)cv.findViewById(R.id.poster_name_view)).setText(cmnt.userName);
			((TextView)cv.findViewById(R.id.post_view)).setText(cmnt.text.replaceAll("\\[id(\\d+)\\|([^\\]]+)\\]", "$2"));
			((TextView)cv.findViewById(R.id.post_info_view)).setText(cmnt.time);
			cv.setTag(cmnt);
			((ImageView)cv.findViewById(R.id.poster_photo)).setTag(cmnt.userPhoto);
			wrap.addView(cv);
			commentViews.add(cv);
		}
		((OverScrollView)findViewById(R.id.wall_comments_scrollview)).postScrollEnd();
	}
	
	private void loadComments(){
		// Sends a script that gets the photo's comments, then the profiles for all their from_id
		// values, and returns both as c and u. The picture field is chosen by display density, and
		// success must read back the same key.
		new APIRequest("execute").param("code", "var a=API.photos.getComments({pid: "+photo.id+", owner_id: "+photo.ownerID+", count: 100});var p=API.getProfiles({uids: a@.from_id,fields:\""+(Connector.displayDensity>1 ? "photo_medium_rec" : "photo_rec")+"\"});return {c:a,u:p};").handler(new APIRequest.APIHandler(){
			@Override
			public void fail(int ecode, String emsg){
				// The spinner is hidden on failure as on success, and the request is not retried.
				commentsProgress.setVisibility(View.GONE);
				Toast.makeText(PhotoCommentsActivity.this, R.string.err_text, Toast.LENGTH_LONG).show();
			}
			@Override
			public void success(JSONObject resp){
				commentsProgress.setVisibility(View.GONE);
				try{
					JSONArray arr=resp.getJSONObject("response").getJSONArray("u");
					// These map uid to full name and to picture URL, so each comment can look up
					// its author.
					HashMap<Integer, String> names=new HashMap<Integer, String>();
					HashMap<Integer, String> photos=new HashMap<Integer, String>();
					for(int i=0;i<arr.length();i++){
						JSONObject o=arr.getJSONObject(i);
						names.put(o.getInt("uid"), o.getString("first_name")+" "+o.getString("last_name"));
						photos.put(o.getInt("uid"), o.getString(Connector.displayDensity>1 ? "photo_medium_rec" : "photo_rec"));
					}
					arr=resp.getJSONObject("response").getJSONArray("c");
					// The first element of c is skipped, so the array has one slot fewer than c.
					// Filling from the end reverses the order: with c of length 4, i=1,2,3 go to
					// slots 2,1,0.
					NewsComment[] cmnts=new NewsComment[arr.length()-1];
					for(int i=1;i<arr.length();i++){
						JSONObject o=arr.getJSONObject(i);
						NewsComment cmnt=new NewsComment();
						cmnt.cid=o.getInt("cid");
						cmnt.text=o.getString("message");
						cmnt.time=Connector.formatDate(getResources(), o.getInt("date"));
						// An author missing from u gets a null name and picture.
						cmnt.userName=names.get(o.getInt("from_id"));
						cmnt.userPhoto=photos.get(o.getInt("from_id"));
						cmnts[arr.length()-i-1]=cmnt;
					}
					displayComments(cmnts);
				}catch(Exception x){}
			}
		}).exec(this);
	}
	
	/**
	 * Requests only the photo owner's profile; a failure is ignored.
	 */
	private void loadUserProfile(){
		new APIRequest("getProfiles").param("uids", photo.ownerID).param("fields", Connector.displayDensity>1 ? "photo_medium_rec" : "photo_rec").handler(new APIRequest.APIHandler(){
			@Override
			public void fail(int ecode, String emsg){}
			@Override
			public void success(JSONObject resp){
				try{
					String name=resp.getJSONArray("response").getJSONObject(0).getString("first_name")+" "+resp.getJSONArray("response").getJSONObject(0).getString("last_name");
					String photo=resp.getJSONArray("response").getJSONObject(0).getString(Connector.displayDensity>1 ? "photo_medium_rec" : "photo_rec");
					((TextView)findViewById(R.id.wall_view_poster_name)).setText(name);
					// As with comment rows, the picture URL is kept in the view's tag before the
					// view is handed to an ImageLoader.
					findViewById(R.id.wall_user_photo).setTag(photo);
					new ImageLoader().add((ImageView)PhotoCommentsActivity.this.findViewById(R.id.wall_user_photo), false, 0).start();
				}catch(Exception x){}
				// This runs outside the try, so the profile button appears even when parsing the
				// response failed.
				findViewById(R.id.wall_view_profile_btn).setVisibility(View.VISIBLE);
			}
		}).exec(this);
	}
	
	/**
	 * Texts shorter than two characters are ignored, the same limit the TextWatcher in onCreate
	 * uses to enable the send button. While the request runs, the input is disabled and the send
	 * button is swapped for a spinner; both callbacks restore them.
	 */
	private void sendComment(){
		final String text=((EditText)findViewById(R.id.wall_view_comment_edit)).getText().toString();
		if(text.length()<2)
			return;
		findViewById(R.id.wall_view_comment_edit).setEnabled(false);
		findViewById(R.id.wall_send_progress).setVisibility(View.VISIBLE);
		findViewById(R.id.wall_send_btn).setVisibility(View.INVISIBLE);
		new APIRequest("photos.createComment").param("pid", photo.id).param("owner_id", photo.ownerID).param("message", text).handler(new APIRequest.APIHandler(){
			@Override
			public void success(JSONObject resp){
				findViewById(R.id.wall_send_progress).setVisibility(View.GONE);
				findViewById(R.id.wall_send_btn).setVisibility(View.VISIBLE);
				findViewById(R.id.wall_view_comment_edit).setEnabled(true);
				try{
					NewsComment cmnt=new NewsComment();
					// The response holds the new comment's id; the rest of the row is built
					// locally from the sent text, the current time in seconds, and Connector's own
					// name and picture fields.
					cmnt.cid=resp.getInt("response");
					cmnt.text=text;
					cmnt.time=Connector.formatDate(getResources(), (int)(System.currentTimeMillis()/1000));
					cmnt.userName=Connector.myName;
					cmnt.userPhoto=Connector.myPhoto100;
					displayComments(new NewsComment[]{cmnt});
				}catch(Exception x){}
				((EditText)findViewById(R.id.wall_view_comment_edit)).setText("");
				findViewById(R.id.wall_send_progress).setVisibility(View.GONE);
				findViewById(R.id.wall_send_btn).setVisibility(View.VISIBLE);
				// The keyboard is hidden on a later loop pass, then the scroll waits a further 200
				// ms; 999999 is past any content height and smoothScrollTo stops at the bottom, so
				// the new comment ends up in view.
				findViewById(R.id.wall_comments_scrollview).post(new Runnable(){
					public void run(){
						InputMethodManager imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(findViewById(R.id.wall_view_comment_edit).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						findViewById(R.id.wall_comments_scrollview).postDelayed(new Runnable(){
							public void run(){
								((ScrollView)findViewById(R.id.wall_comments_scrollview)).smoothScrollTo(0, 999999);
							}
						}, 200);
					}
				});
			}
			@Override
			public void fail(int ecode, String emsg){
				findViewById(R.id.wall_send_progress).setVisibility(View.GONE);
				findViewById(R.id.wall_send_btn).setVisibility(View.VISIBLE);
				findViewById(R.id.wall_view_comment_edit).setEnabled(true);
			}
		}).exec(this);
	}
	
	/**
	 * Swaps each URLSpan for a URLSpanNoUnderline over the same range with no flags, keeping the
	 * URL and the inherited click handling but drawing the link without an underline. The
	 * Spannable is changed in place and returned.
	 */
	private Spannable stripUnderlines(Spannable s) {
	    URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
	    for (URLSpan span: spans) {
	        int start = s.getSpanStart(span);
	        int end = s.getSpanEnd(span);
	        s.removeSpan(span);
	        span = new URLSpanNoUnderline(span.getURL());
	        s.setSpan(span, start, end, 0);
	    }
	    return s;
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wall_view);
		// The Photo parcel under "photo" is required; every later step reads it.
		photo=(Photo)getIntent().getParcelableExtra("photo");

		PhotoAttachView av=new PhotoAttachView(this, photo.thumbURL, null);
		((ViewGroup)findViewById(R.id.wall_view_attach)).addView(av);
		findViewById(R.id.wall_view_attach).setVisibility(View.VISIBLE);
		
		((TextView)findViewById(R.id.wall_view_post)).setText(stripUnderlines((Spannable)Html.fromHtml(photo.descr)));
		// An empty description hides the text view and gives the attachment a top padding of 7 dp
		// scaled by display density instead.
		if(photo.descr.length()==0){
			findViewById(R.id.wall_view_post).setVisibility(View.GONE);
			findViewById(R.id.wall_view_attach).setPadding(0, (int)(7*Connector.displayDensity), 0, 0);
		}
		((TextView)findViewById(R.id.wall_view_time)).setText(Connector.formatDate(getResources(), photo.date));
		loadUserProfile();
		findViewById(R.id.wall_view_profile_btn).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				Connector.setViewSel(v);
				Intent intent=new Intent(PhotoCommentsActivity.this, WallActivity.class);
				intent.putExtra("wall_id", photo.ownerID);
				startActivity(intent);
			}
		});
		// Stays hidden until a successful loadUserProfile makes it visible.
		findViewById(R.id.wall_view_profile_btn).setVisibility(View.INVISIBLE);
		// Two zero-size views with ids 5 and 6 go first and last in wall_comments_inner, so they
		// take no space.
		View dummy;
		dummy=new View(this);
		dummy.setId(5);
		dummy.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
		dummy.setBackgroundColor(0xfff1f1f1);
		((ViewGroup)findViewById(R.id.wall_comments_inner)).addView(dummy, 0);
		dummy=new View(this);
		dummy.setId(6);
		dummy.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
		((ViewGroup)findViewById(R.id.wall_comments_inner)).addView(dummy);
		((OverScrollView)findViewById(R.id.wall_comments_scrollview)).init();
		((OverScrollView)findViewById(R.id.wall_comments_scrollview)).isAligned=true;
		((OverScrollView)findViewById(R.id.wall_comments_scrollview)).onScrollEndListener=this;
		((ProgressBar)findViewById(R.id.wall_send_progress)).setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
		
		// The comments spinner sits in a centred row, 30 dp square with a 20 dp top margin, e.g.
		// 45 px and 30 px at density 1.5. It is appended to wall_view_scroll before any comment
		// row, and both loadComments callbacks hide it.
		LinearLayout ll=new LinearLayout(this);
		ll.setGravity(Gravity.CENTER);
		commentsProgress=new ProgressBar(this);
		ViewGroup.MarginLayoutParams lp=new ViewGroup.MarginLayoutParams((int)(30*Connector.displayDensity), (int)(30*Connector.displayDensity));
		lp.topMargin=(int)(20*Connector.displayDensity);
		commentsProgress.setLayoutParams(lp);
		commentsProgress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
		LinearLayout scrollView=(LinearLayout)findViewById(R.id.wall_view_scroll);
		ll.addView(commentsProgress);
		scrollView.addView(ll);
		
		loadComments();
		findViewById(R.id.wall_send_btn).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				sendComment();
			}
		});
		((EditText)findViewById(R.id.wall_view_comment_edit)).addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable editable){
			}
			public void beforeTextChanged(CharSequence ch, int x, int y, int z){}
			// Enables the send button only from two characters on, and touches it only when its
			// state has to change.
			public void onTextChanged(CharSequence text, int a, int b, int c){
				if(text.length()<2){
					if(findViewById(R.id.wall_send_btn).isEnabled())
						findViewById(R.id.wall_send_btn).setEnabled(false);
				}else{
					if(!findViewById(R.id.wall_send_btn).isEnabled())
						findViewById(R.id.wall_send_btn).setEnabled(true);
				}
			}
		});
		
		((TextView)findViewById(R.id.wall_view_nlikes)).setText(Connector.langPlural(R.array.wallview_likes, photo.nLikes, getResources()));
		// With no likes, the whole likes row is hidden.
		if(photo.nLikes==0){
			findViewById(R.id.wall_view_nlikesw).setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onScrollEnd(int bottom, int top){
		// The scroll container's own top is added to each row's top before comparing with bottom
		// and top. A row is skipped when it lies wholly at or above bottom-top, or starts at or
		// below bottom+2*top; for bottom=1000 and top=300 only rows reaching past 700 and starting
		// before 1600 load.
		int padding=findViewById(R.id.wall_view_scroll).getTop();
    	ImageLoader il=new ImageLoader();
    	for(View v:commentViews){
    		// Views far outside the visible area get a placeholder instead of loading their photo
    		if((v.getTop()+padding<=bottom-top && v.getTop()+v.getHeight()+padding<=bottom-top) || v.getTop()+padding>=bottom+2*top)
    			((ImageView)v.findViewById(R.id.poster_photo)).setImageResource(R.drawable.photo_loading);
    		else
    			il.add((ImageView)v.findViewById(R.id.poster_photo), false, 0);
    	}
    	// One loader is started after the loop, once all chosen rows have been added to it.
    	il.start();
	}
	
	/**
	 * A link span that keeps URLSpan's colour and click handling; the underline is cleared after
	 * the base class has set up the paint.
	 */
	private class URLSpanNoUnderline extends URLSpan {
	    public URLSpanNoUnderline(String url) {
	        super(url);
	    }
	    @Override
	    public void updateDrawState(TextPaint ds) {
	        super.updateDrawState(ds);
	        ds.setUnderlineText(false);
	    }
	}
}
