/*
 * Shows one wall post with its attachment, like controls and comment thread, reading the post from
 * the launching intent and building the static parts once in onCreate. Comments, likes, poll data
 * and deletion all go through async requests whose results come back to commentsLoaded,
 * commentDeleted, showPollVoting or showPollResults, and the like and delete handlers. The
 * comments and commentViews vectors are kept index-aligned, and flags such as sendingComment,
 * loadingMore and likeSending carry state from a request to the callback that handles its result.
 * Avatar images are loaded lazily: onScrollEnd loads those near the viewport, and onPause/onResume
 * drop and reload them.
 */
package com.syvitix.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitix.android.OverScrollView.OnScrollEndListener;
import com.syvitix.android.api.WallDelete;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class WallViewActivity extends CustomTitleActivity implements OnClickListener, OnScrollEndListener{
	/**
	 * Comment data that commentsLoaded renders; element i matches commentViews element i, which
	 * commentDeleted relies on when it removes both at the same index.
	 */
	Vector<NewsComment> comments=new Vector<NewsComment>();
	/**
	 * Inflated rows for the comments, in the same order; also the set that removeImages,
	 * restoreImages and onScrollEnd walk to manage avatar bitmaps.
	 */
	Vector<View> commentViews=new Vector<View>();
	NewsEntry entry;
	/**
	 * Decremented by commentDeleted; commentsLoaded hides the load-more row while it is 0.
	 */
	int commentsOffset=0;
	/**
	 * sendingComment makes the next commentsLoaded call clear the edit box, restore the send
	 * button and scroll to the bottom; the send button clears commentsLoaded when it starts a
	 * request.
	 */
	boolean commentsLoaded=false, sendingComment=false;
	/**
	 * Created by showPollVoting; PollClickHandler disables its buttons once a vote is sent.
	 */
	RadioGroup pollGroup=null;
	TitleBarButton likeBtn;
	/**
	 * Set by loadMoreComments so the next commentsLoaded marks the scroll view as gaining content
	 * at the top.
	 */
	boolean loadingMore=false;
	/**
	 * Guards the like button against repeat taps while a like request is out; both the success and
	 * fail handlers in like clear it, and updateLikes counts it as a like in flight.
	 */
	boolean likeSending=false;
	/**
	 * Comment id picked through the reply option of a comment's menu.
	 */
	int replyToCid=0;
	ProgressBar commentsProgress;
	LoadMoreCommentsView loadMoreView;
	/**
	 * Set in onPause so onResume reloads avatars only after they were actually dropped.
	 */
	boolean imagesRemoved=false;
	/**
	 * Loaders started by restoreImages and onScrollEnd; removeImages cancels every one and empties
	 * the list.
	 */
	Vector<ImageLoader> imgLoaders=new Vector<ImageLoader>();
	
	/**
	 * Built later in onCreate and shown on a long press of the like button; item index 1 calls
	 * like with publish true.
	 */
	AlertDialog.Builder likeDlg;
	
	/**
	 * Result code set by deletePost, with the deleted post's id in the "postID" extra.
	 */
	public static final int RESULT_POST_DELETED=5;
	
	public void onCreate(Bundle sis){
		// Set first, ahead of the Connector calls made later in this method.
		Connector.currentContext=this;
		super.onCreate(sis);
		String[] likeMenu=getResources().getStringArray(R.array.like_menu);
		setContentView(R.layout.wall_view);
		
		impl.initGlobal();
		
		// The "entry" extra is required: with none, reading entry.userName on the next line
		// throws.
		entry=(NewsEntry)getIntent().getParcelableExtra("entry");
		((TextView)findViewById(R.id.wall_view_poster_name)).setText(entry.userName);
		// Retweets get an extra row that opens the wall of retweetUID rather than the poster's.
		if(entry.isRetweet){
			findViewById(R.id.wall_retweet).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.wall_retweet_name)).setText(entry.retweetUserName);
			findViewById(R.id.wall_retweet).setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					Connector.setViewSel(v);
					Intent intent=new Intent(WallViewActivity.this, WallActivity.class);
					intent.putExtra("wall_id", entry.retweetUID);
					startActivity(intent);
				}
			});
		}
		
		((TextView)findViewById(R.id.wall_view_post)).setText(stripUnderlines((Spannable)Html.fromHtml(entry.text.replace("\n", "<br>"))));
		// An empty body hides the text view and moves the top gap onto the attachment block
		// instead: 7 dp scaled by displayDensity, e.g. 7 × 2.0 = 14 px.
		if(entry.text.length()==0){
			findViewById(R.id.wall_view_post).setVisibility(View.GONE);
			findViewById(R.id.wall_view_attach).setPadding(0, (int)(7f*Connector.displayDensity), 0, 0);
		}
		// Link taps are turned on only when the raw text holds an anchor tag, so plain posts keep
		// normal touch handling.
		if(entry.text.contains("<a href=")){
			((TextView)findViewById(R.id.wall_view_post)).setMovementMethod(LinkMovementMethod.getInstance());
		}
		((TextView)findViewById(R.id.wall_view_time)).setText(entry.time);
		// The button caption is the total with a leading space, e.g. " 12", and null when there
		// are no likes.
		String likeTitle=(entry.numLikes>0 ? " "+entry.numLikes : null);
		likeBtn=new TitleBarButton(this, likeTitle, R.drawable.ic_like_button);
		likeBtn.setLongClickable(true);
		addViewAtRight(likeBtn);
		// The summary counts other people: with isLiked and numLikes 5, realLikes is 4 and the
		// likes_me plural array is used; when only the viewer liked it, realLikes is 0 and a fixed
		// string is shown.
		int realLikes=entry.numLikes;
		if(entry.isLiked) realLikes--;
		if(realLikes>0)
			((TextView)findViewById(R.id.wall_view_nlikes)).setText(Connector.langPlural(entry.isLiked ? R.array.wallview_likes_me : R.array.wallview_likes, realLikes, getResources()));
		else
			((TextView)findViewById(R.id.wall_view_nlikes)).setText(R.string.wallview_likes_me_only);
		// The whole likes row is hidden at zero likes; updateLikes can show it again later.
		if(entry.numLikes==0)
			findViewById(R.id.wall_view_nlikesw).setVisibility(View.GONE);
		if(!entry.canComment)
			findViewById(R.id.wall_view_comment_box).setVisibility(View.GONE);
		
		// Spinner is shown before the comment request; the results arrive through commentsLoaded.
		showProgress();
		Connector.loadWallPostComments(this);
		
		// Inflated once and reused: commentsLoaded re-adds this same row at the top on every
		// rebuild.
		loadMoreView=(LoadMoreCommentsView)View.inflate(this, R.layout.load_more_comments, null);
		loadMoreView.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				loadMoreComments();
			}
		});

		
		// The likeSending check drops taps while a request is pending; like itself sets the flag
		// again for the long-press path.
		likeBtn.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				if(!likeSending){
					likeSending=true;
					like(false);
				}
			}
		});
		// likeDlg is assigned further down in onCreate, which finishes before any long press can
		// arrive.
		likeBtn.setOnLongClickListener(new OnLongClickListener(){
			public boolean onLongClick(View v) {
				likeDlg.show();
				return true;
			}
		});
		
		// The avatar URL goes into the view's tag, the same pattern used for comment photos and
		// the video preview before their ImageViews are passed to ImageLoader.
		findViewById(R.id.wall_user_photo).setTag(entry.userPhotoURL);
		// Deferred through post so the load starts from the message queue after onCreate returns.
		findViewById(R.id.wall_user_photo).post(new Runnable(){
			public void run() {
				new ImageLoader().add((ImageView)findViewById(R.id.wall_user_photo), false, 0).start();
			}
		});
		
		// Items come from R.array.like_menu; index 1 likes with publishing, any other index does a
		// plain like or unlike toggle.
		likeDlg=new AlertDialog.Builder(this);
		likeDlg.setItems(likeMenu, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				like(which==1);
				
			}
		});
		
		// Send swaps the button for a spinner (INVISIBLE keeps its space) and sets sendingComment,
		// so the next commentsLoaded resets the box and scrolls to the new comment.
		findViewById(R.id.wall_send_btn).setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				commentsLoaded=false;
				sendingComment=true;
				findViewById(R.id.wall_send_progress).setVisibility(View.VISIBLE);
				findViewById(R.id.wall_send_btn).setVisibility(View.INVISIBLE);
				Connector.sendWallComment(WallViewActivity.this, ((EditText)findViewById(R.id.wall_view_comment_edit)).getText().toString());
			}
		});
		
		// The attachment block is shown for any attachment type above 0 or for geo data alone.
		if(entry.attachType>0 || entry.geoData!=null) findViewById(R.id.wall_view_attach).setVisibility(View.VISIBLE);
		// Each attachment type gets its own view; types 1, 6 and 8 share the photo view built from
		// the "src" and "src_big" values.
		if(entry.attachType==1 || entry.attachType==6 || entry.attachType==8){
			PhotoAttachView att=new PhotoAttachView(this, entry.attachData.get("src"), entry.attachData.get("src_big"));
			((ViewGroup)findViewById(R.id.wall_view_attach)).addView(att);
		}else if(entry.attachType==3){
			AudioAttachView att=(AudioAttachView)View.inflate(this, R.layout.attach_audio, null);
			att.eToReturn=entry;
			// Duration is parsed with Integer.parseInt, so a missing or non-numeric value throws
			// here during onCreate.
			att.setData(entry.attachData.get("performer"), entry.attachData.get("title"), entry.attachData, Integer.parseInt(entry.attachData.get("duration")));
			((ViewGroup)findViewById(R.id.wall_view_attach)).addView(att);
			att.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}else if(entry.attachType==2){
			VideoAttachView att=(VideoAttachView)View.inflate(this, R.layout.attach_video, null);
			// The video id joins owner and video ids with an underscore, e.g. owner "12" and vid
			// "34" give "12_34".
			att.vid=entry.attachData.get("owner_id")+"_"+entry.attachData.get("vid");
			att.vtitle=entry.attachData.get("title");
			att.findViewById(R.id.video_preview).setTag(entry.attachData.get("image"));
			new ImageLoader().add((ImageView)att.findViewById(R.id.video_preview), false, 0).start();
			((ViewGroup)findViewById(R.id.wall_view_attach)).addView(att);
		}else if(entry.attachType==7){
			NoteAttachView att=(NoteAttachView)View.inflate(this, R.layout.attach_note, null);
			// Both ids must parse as integers or onCreate throws.
			att.owner_id=Integer.parseInt(entry.attachData.get("owner_id"));
			att.note_id=Integer.parseInt(entry.attachData.get("nid"));
			att.act=this;
			((TextView)att.findViewById(R.id.att_note_title)).setText(entry.attachData.get("title"));
			att.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			((ViewGroup)findViewById(R.id.wall_view_attach)).addView(att);
		}else if(entry.attachType==5){
			LinkAttachView att=(LinkAttachView)View.inflate(this, R.layout.attach_link, null);
			att.setData(entry.attachData.get("title"), entry.attachTitle, entry.attachData.get("url"));
			((ViewGroup)findViewById(R.id.wall_view_attach)).addView(att);
		}else if(entry.attachType==9){
			DocAttachView att=(DocAttachView)View.inflate(this, R.layout.attach_doc, null);
			att.setData(entry.attachData.get("title"), entry.attachData.get("url"), Integer.parseInt(entry.attachData.get("size")));
			((ViewGroup)findViewById(R.id.wall_view_attach)).addView(att);
		}else if(entry.attachType==4){
			// The poll owner is the retweeted user for retweets, otherwise the poster; the poll UI
			// arrives asynchronously and fills the empty attachment block.
			loadAttachPoll(entry.attachData.get("question"), Integer.parseInt(entry.attachData.get("poll_id")), (entry.isRetweet ? entry.retweetUID : entry.userID));
		}else if(entry.attachType!=0){
			// Any other nonzero type falls back to an inline image tag whose src is the type
			// number, resolved by AttachImageGetter; codes it does not map give no icon, only the
			// title text.
			TextView tv=new TextView(this);
			tv.setTextColor(0x77000000);
			tv.setLinkTextColor(0xff2B587A);
			tv.setHighlightColor(0x802B587A);
			int icon=entry.attachType;
			tv.setText(stripUnderlines((Spannable)Html.fromHtml("<img src='"+icon+"'/> "+entry.attachTitle, new AttachImageGetter(), null)));
			if(entry.attachType==5) tv.setMovementMethod(LinkMovementMethod.getInstance());
			((ViewGroup)findViewById(R.id.wall_view_attach)).addView(tv);
		}else if(entry.geoData!=null){
			// Geo-only posts use icon code 99, which AttachImageGetter maps to ic_geo, followed by
			// the place title from geoData.
			TextView tv=new TextView(this);
			tv.setTextColor(0x77000000);
			tv.setLinkTextColor(0xff2B587A);
			tv.setHighlightColor(0x802B587A);
			int icon=99;
			tv.setText(stripUnderlines((Spannable)Html.fromHtml("<img src='"+icon+"'/> "+entry.geoData.optJSONObject("place").optString("title"), new AttachImageGetter(), null)));
			((ViewGroup)findViewById(R.id.wall_view_attach)).addView(tv);
		}
		((EditText)findViewById(R.id.wall_view_comment_edit)).addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The send button is enabled only while the box has text; the isEnabled checks
				// avoid calling setEnabled on every keystroke when nothing changes.
				if(s.length()==0){
					if(findViewById(R.id.wall_send_btn).isEnabled())
						findViewById(R.id.wall_send_btn).setEnabled(false);
				}else{
					if(!findViewById(R.id.wall_send_btn).isEnabled())
						findViewById(R.id.wall_send_btn).setEnabled(true);
				}
			}
		});
		findViewById(R.id.wall_view_profile_btn).setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				Connector.setViewSel(v);
				Intent intent=new Intent(WallViewActivity.this, WallActivity.class);
				intent.putExtra("wall_id", entry.userID);
				startActivity(intent);
			}
		});
		// Tapping the title bar scrolls the comment view back to the top.
		findViewById(R.id.title_text_view).setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				((ScrollView)findViewById(R.id.wall_comments_scrollview)).smoothScrollTo(0, 0);
			}
		});
		View v=new View(this);
		v.setId(5);
		v.setLayoutParams(new LinearLayout.LayoutParams(0,0));
		v.setBackgroundColor(0xfff1f1f1);
		((ViewGroup)findViewById(R.id.wall_comments_inner)).addView(v, 0);
		View v1=new View(this);
		v1.setId(6);
		v1.setLayoutParams(new LinearLayout.LayoutParams(0,0));
		((ViewGroup)findViewById(R.id.wall_comments_inner)).addView(v1);
		
		((OverScrollView)findViewById(R.id.wall_comments_scrollview)).init();
		((OverScrollView)findViewById(R.id.wall_comments_scrollview)).isAligned=true;
		((OverScrollView)findViewById(R.id.wall_comments_scrollview)).onScrollEndListener=this;
		((ProgressBar)findViewById(R.id.wall_send_progress)).setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
		// A centered 30 dp spinner with a 20 dp top margin sits in the comment list until
		// commentsLoaded's removeAllViews replaces it with the rows.
		LinearLayout _lay=new LinearLayout(this);
		_lay.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
		commentsProgress=new ProgressBar(this);
		MarginLayoutParams _pr=new MarginLayoutParams((int)(30*Connector.displayDensity), (int)(30*Connector.displayDensity));
		_pr.topMargin=(int)(20*Connector.displayDensity);
		commentsProgress.setLayoutParams(_pr);
		commentsProgress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
		LinearLayout scroll=(LinearLayout)findViewById(R.id.wall_view_scroll);
		_lay.addView(commentsProgress);
		scroll.addView(_lay);
	}
	
	/**
	 * Replaces each URLSpan with a URLSpanNoUnderline over the same range and URL; it changes the
	 * given Spannable in place and returns that same object.
	 */
	private Spannable stripUnderlines(Spannable input) {
	    URLSpan[] spans = input.getSpans(0, input.length(), URLSpan.class);
	    for (URLSpan span : spans) {
	        int start = input.getSpanStart(span);
	        int end = input.getSpanEnd(span);
	        input.removeSpan(span);
	        span = new URLSpanNoUnderline(span.getURL());
	        input.setSpan(span, start, end, 0);
	    }
	    return input;
	}
	
	/**
	 * Draws links with the usual link style but turns off the underline after the parent has set
	 * up the paint.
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
	 * Recomputes the caption and summary from entry. While likeSending, like has already bumped
	 * numLikes, so one is subtracted: 3 likes become 4 after a tap, isLiked is still false, and
	 * the summary shows 3 others.
	 */
	public void updateLikes(){
		likeBtn.setBtnText(entry.numLikes>0 ? " "+entry.numLikes : null);
		int realLikes=entry.numLikes;
		if(entry.isLiked || likeSending) realLikes--;
		if(realLikes>0)
			((TextView)findViewById(R.id.wall_view_nlikes)).setText(Connector.langPlural(entry.isLiked ? R.array.wallview_likes_me : R.array.wallview_likes, realLikes, getResources()));
		else
			((TextView)findViewById(R.id.wall_view_nlikes)).setText(R.string.wallview_likes_me_only);
		// Visibility is set both ways because the count can go from 0 to above 0 after a like.
		if(entry.numLikes==0){
			findViewById(R.id.wall_view_nlikesw).setVisibility(View.GONE);
		}else{
			findViewById(R.id.wall_view_nlikesw).setVisibility(View.VISIBLE);
		}
	}
	
	
	/**
	 * Resolves the numeric src codes used in onCreate's inline image tags: 5, 100, 99, 101 and 4
	 * map to drawables, and any other number gives null so no image is drawn.
	 */
	private class AttachImageGetter implements Html.ImageGetter{

		public Drawable getDrawable(String code) {
			// A non-numeric src would throw NumberFormatException here.
			int icon=Integer.parseInt(code);
			int res=0;
			switch(icon){
			case 5:
				res=R.drawable.ic_link;
				break;
			case 100:
				res=R.drawable.ic_comment;
				break;
			case 99:
				res=R.drawable.ic_geo;
				break;
			case 101:
				res=R.drawable.ic_like;
				break;
			case 4:
				res=R.drawable.ic_poll;
				break;
			}
			if(res==0){
				return null;
			}else{
				Drawable d=getResources().getDrawable(res);
				// Html only draws drawables that have bounds, so each is given its intrinsic size.
				d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
				return d;
			}
		}
	}
	
	/**
	 * Replaces the attachment block with the question and, for each answer, a text line plus a
	 * horizontal bar; the answer whose id equals answer_id is shown in bold.
	 */
	public void showPollResults(JSONObject pollo){
		try{
			((ViewGroup)findViewById(R.id.wall_view_attach)).removeAllViews();
			TextView tv=new TextView(this);
			tv.setTextColor(Color.BLACK);
			tv.setText(Html.fromHtml("<font color='#777777'>"+getResources().getString(R.string.attach_poll)+": </font>"+pollo.getString("question")));
			((ViewGroup)findViewById(R.id.wall_view_attach)).addView(tv);
			JSONArray answers=pollo.getJSONArray("answers");
			LinearLayout l=(LinearLayout)findViewById(R.id.wall_view_attach);
			l.setOrientation(LinearLayout.VERTICAL);
			int myVote=pollo.getInt("answer_id");
			float d=Connector.displayDensity;
			for(int i=0;i<answers.length();i++){
				JSONObject o=answers.getJSONObject(i);
				TextView pp=new TextView(this);
				pp.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
				pp.setTextColor(Color.BLACK);
				pp.setPadding(0, (int)(7*d), 0, (int)(7*d));
				// Text is the plural vote count and the percentage, e.g. " - 12 votes (37.5%)".
				String s=" - "+Connector.langPlural(R.array.num_poll_votes, o.getInt("votes"), getResources())+" ("+o.getDouble("rate")+"%)";
				if(myVote==o.getInt("id")){
					pp.setText(Html.fromHtml("<b>"+o.getString("text")+"</b>"+s));
				}else{
					pp.setText(Html.fromHtml(o.getString("text")+s));
				}
				l.addView(pp);
				
				ProgressBar pb=new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
				// The bar runs to 1000 so a percentage keeps one decimal: rate 37.5 gives progress
				// 375.
				pb.setMax(1000);
				pb.setProgressDrawable(getResources().getDrawable(R.drawable.blue_progressbar));
				pb.setProgress((int)(o.getDouble("rate")*10));
				l.addView(pb);
			}
		}catch(Exception x){
			// A parse error is logged and any rows added before it stay on screen.
			Log.w("vk", x);
		}
	}
	
	/**
	 * Replaces the attachment block with the question and a radio group; each button keeps its
	 * answer object as its tag for PollClickHandler.
	 */
	public void showPollVoting(JSONObject pollo){
		try{
			pollGroup=new RadioGroup(this);
			((ViewGroup)findViewById(R.id.wall_view_attach)).removeAllViews();
			((LinearLayout)findViewById(R.id.wall_view_attach)).setOrientation(LinearLayout.VERTICAL);
			TextView tv=new TextView(this);
			tv.setTextColor(Color.BLACK);
			tv.setText(Html.fromHtml("<font color='#777777'>"+getResources().getString(R.string.attach_poll)+": </font>"+pollo.getString("question")));
			((ViewGroup)findViewById(R.id.wall_view_attach)).addView(tv);
			JSONArray answers=pollo.getJSONArray("answers");
			for(int i=0;i<answers.length();i++){
				JSONObject o=answers.getJSONObject(i);
				RadioButton rb=new RadioButton(this);
				rb.setText(o.getString("text"));
				rb.setTag(o);
				rb.setTextColor(Color.BLACK);
				rb.setOnClickListener(new PollClickHandler());
				pollGroup.addView(rb);
			}
			((ViewGroup)findViewById(R.id.wall_view_attach)).addView(pollGroup);
		}catch(Exception x){}
	}
	
	/**
	 * Rebuilds the whole list: removeAllViews drops the initial spinner and all old rows, and
	 * commentViews is emptied so it stays aligned with comments.
	 */
	public void commentsLoaded(){
		LinearLayout scroll=(LinearLayout)findViewById(R.id.wall_view_scroll);
		scroll.removeAllViews();
		commentViews.removeAllElements();
		if(loadingMore)
			((OverScrollView)findViewById(R.id.wall_comments_scrollview)).addingContentAtTop=true;
		scroll.addView(loadMoreView);
		// The load-more row is shown only when there are more than 10 comments and commentsOffset
		// is nonzero, e.g. 25 comments at offset 10 show it.
		if(entry.numComments<=10 || commentsOffset==0)
			loadMoreView.setVisibility(View.GONE);
		// Re-enables the row that loadMoreComments made unclickable.
		loadMoreView.setClickable(true);
		loadMoreView.setNumComments(entry.numComments);
		if(sendingComment){
			sendingComment=false;
			((EditText)findViewById(R.id.wall_view_comment_edit)).setText("");
			findViewById(R.id.wall_send_progress).setVisibility(View.GONE);
			findViewById(R.id.wall_send_btn).setVisibility(View.VISIBLE);
			// The keyboard is hidden from the queue; the scroll follows 200 ms later, and 999999
			// is clamped by smoothScrollTo to the bottom.
			findViewById(R.id.wall_comments_scrollview).post(new Runnable(){
				public void run() {
					((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					findViewById(R.id.wall_comments_scrollview).postDelayed(new Runnable(){
						@Override
						public void run() {
							
							((ScrollView)findViewById(R.id.wall_comments_scrollview)).smoothScrollTo(0, 999999);
						}
					}, 200);
				}
			});
		}
		for(int i=0;i<comments.size();i++){
			// The "can_delete" extra marks every comment deletable, adding the delete option to
			// each comment's menu.
			if(getIntent().hasExtra("can_delete"))
				comments.elementAt(i).canDelete=true;
			View v2=View.inflate(this, R.layout.wall_comment, null);
			((TextView)v2.findViewById(R.id.poster_name_view)).setText(comments.elementAt(i).userName);
			((TextView)v2.findViewById(R.id.post_view)).setText(comments.elementAt(i).text.replaceAll("\\[id(\\d+)\\|([^\\]]+)\\]", "$2"));
			String time=comments.elementAt(i).time;
			if(comments.elementAt(i).respToName!=null)
				time+=" "+comments.elementAt(i).respToName;
			((TextView)v2.findViewById(R.id.post_info_view)).setText(time);
			v2.setTag(comments.elementAt(i));
			// Only the photo URL is tagged here; bitmaps are loaded later by onScrollEnd or
			// restoreImages.
			v2.findViewById(R.id.poster_photo).setTag(comments.elementAt(i).userPhoto);
			scroll.addView(v2);
			commentViews.add(v2);
			v2.setOnClickListener(this);
		}
		loadMoreView.showProgress(false);
		((OverScrollView)findViewById(R.id.wall_comments_scrollview)).postScrollEnd();
	}
	
	/**
	 * Removes the first comment with this cid from the view and both vectors at the same index and
	 * lowers commentsOffset; the list edits run on the UI thread.
	 */
	public void commentDeleted(final int cid){
		hideProgress();
		runOnUiThread(new Runnable(){
			public void run() {
				for(int i=0;i<comments.size();i++){
					if(comments.elementAt(i).cid==cid){
						View view=commentViews.remove(i);
						((ViewGroup)view.getParent()).removeView(view);
						comments.remove(i);
						commentsOffset--;
						break;
					}
				}
				
			}
		});
	}

	/**
	 * The row is disabled and shows progress until commentsLoaded rebuilds the list and re-enables
	 * it.
	 */
	public void loadMoreComments() {
		loadingMore=true;
		loadMoreView.showProgress(true);
		loadMoreView.setClickable(false);
		Connector.loadWallPostComments(this);
	}
	
	/**
	 * Comment row tap: items are reply, open the author's wall, and, when canDelete, delete; the
	 * which index maps directly to that order.
	 */
	public void onClick(View v) {
		final NewsComment c=(NewsComment)v.getTag();
		String[] opts=new String[c.canDelete ? 3 : 2];
		opts[0]=getResources().getString(R.string.reply_to, c.userRName);
		opts[1]=getResources().getString(R.string.users_wall, c.userWName);
		if(c.canDelete)
			opts[2]=getResources().getString(R.string.delete_comment);
		new AlertDialog.Builder(this).setItems(opts, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dlg, int which) {
				switch(which){
				case 0:
					replyToCid=c.cid;
					findViewById(R.id.wall_view_comment_edit).requestFocus();
					// Focus alone may not bring up the keyboard, so after 100 ms input is
					// restarted and the keyboard forced.
					findViewById(R.id.wall_view_comment_edit).postDelayed(new Runnable(){
						public void run() {
							// force toggle after 100ms
							InputMethodManager mgr=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
							mgr.restartInput(findViewById(R.id.wall_view_comment_edit));
							mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
						}
					}, 100);
					break;
				case 1:
					Intent intent=new Intent(WallViewActivity.this, WallActivity.class);
					intent.putExtra("wall_id", c.uid);
					startActivity(intent);
					break;
				case 2:
					showProgress();
					// The progress shown here is hidden by commentDeleted.
					Connector.deleteComment(entry, c, WallViewActivity.this);
					break;
				}
			}
		}).show();
	}
	
	/**
	 * Updates the count optimistically: not liked adds one and calls wall.addLike; liked without
	 * publish removes one and calls wall.deleteLike; liked with publish keeps the count and calls
	 * wall.addLike with need_publish.
	 */
	public void like(final boolean publish){
		if(!entry.isLiked){
			entry.numLikes++;
			updateLikes();
		}else{
			if(!publish){
				entry.numLikes--;
				updateLikes();
			}
		}
		likeSending=true;
		APIRequest req=new APIRequest((!entry.isLiked || publish) ? "wall.addLike" : "wall.deleteLike");
		req.param("post_id", entry.postID).param("owner_id", entry.ownerID);
		if(publish)
			req.param("need_publish", "1");
		req.handler(new APIRequest.APIHandler(){
			public void success(JSONObject resp) {
				// Not liked becomes liked; a liked post stays liked only when publishing,
				// otherwise becomes unliked.
				entry.isLiked=!entry.isLiked || publish;
				// Cleared first, so later taps are accepted again even if the response cannot be
				// parsed, and updateLikes no longer counts this request as a like in flight.
				likeSending=false;
				if(resp!=null){
					try{
						if(resp.has("response")){
							// The server's count replaces the optimistic one, and any newsfeed
							// entry with the same ownerID and postID is swapped for this entry and
							// its view refreshed.
							entry.numLikes=resp.getJSONObject("response").optInt("likes");
							updateLikes();
							for(int i=0;i<NewsfeedActivity.entries.size();i++){
								if(NewsfeedActivity.entries.elementAt(i).ownerID==entry.ownerID && NewsfeedActivity.entries.elementAt(i).postID==entry.postID){
									Log.d("vk", "found entry "+entry.postID+"_"+entry.ownerID);
									NewsfeedActivity.entries.setElementAt(entry, i);
									NewsfeedActivity.views.elementAt(i).e=entry;
									NewsfeedActivity.views.elementAt(i).updateLikes();
									break;
								}
							}
						}
					}catch(Exception x){}
				}
			}
			// isLiked has not changed yet, so these branches undo exactly the adjustment made
			// before the request.
			public void fail(int ecode, String emsg) {
				likeSending=false;
				if(!entry.isLiked){
					entry.numLikes--;
					updateLikes();
				}else{
					if(!publish){
						entry.numLikes++;
						updateLikes();
					}
				}
			}
		}).exec(this);
	}
	
	
	/**
	 * Deletes the post with a progress dialog; on success it removes the matching item from the
	 * newsfeed container, sets RESULT_POST_DELETED with postID and closes, and on failure it shows
	 * a toast and stays open.
	 */
	private void deletePost(){
		new WallDelete(entry.ownerID, entry.postID).setCallback(new WallDelete.Callback(){
			public void success() {
				ViewGroup viewsC=(ViewGroup)Connector.newsfeedActivity.findViewById(R.id.news_container);
				// Errors while removing newsfeed views are ignored so the result is still set and
				// the activity still finishes.
				try{
					((ViewGroup)Connector.newsfeedActivity.findViewById(R.id.news_container)).removeView(Connector.newsfeedActivity.findViewById(R.id.news_container).findViewWithTag(entry));
					for(int i=0;i<NewsfeedActivity.entries.size();i++){
						View vw=viewsC.getChildAt(i);
						NewsEntry en=((NewsItemView)vw).e;
						if(en!=null && en.userID==entry.userID && en.postID==entry.postID){
							((ViewGroup)vw.getParent()).removeView(vw);
							break;
						}
					}
				}catch(Exception x){}

				Intent intent=new Intent();
				intent.putExtra("postID", entry.postID);
				setResult(RESULT_POST_DELETED, intent);
				finish();
			}
			public void fail(int ecode, String emsg) {
				Toast.makeText(WallViewActivity.this, getResources().getString(R.string.err_text), Toast.LENGTH_LONG).show();
			}
		}).wrapProgress(this).exec(this);
	}
	
	/**
	 * Sends polls.getById on a background thread and switches to the UI thread for the views; with
	 * no response the attachment block is left unchanged.
	 */
	public void loadAttachPoll(final String question, final int pid, final int oid){
		new Thread(new Runnable(){
			public void run() {
				APIRequest req=new APIRequest("polls.getById");
				req.params.put("poll_id", ""+pid);
				req.params.put("owner_id", ""+oid);
				final JSONObject resp=Connector.sendApiRequest(req);
				if(resp!=null && resp.optJSONObject("response")!=null){
					runOnUiThread(new Runnable(){
						public void run() {
							try{
								JSONObject pollo=resp.getJSONObject("response");
								// An answer_id of 0 means no vote yet, so voting buttons are
								// shown; otherwise the results.
								if(pollo.getInt("answer_id")==0){
									showPollVoting(pollo);
								}else{
									showPollResults(pollo);
								}
							}catch(Exception x){}
						}
					});
				}
			}
		}).start();
	}
	/**
	 * Disables every answer button so only one vote is sent, then passes the answer's id, or 0 if
	 * it is missing, to Connector.voteInPoll.
	 */
	private class PollClickHandler implements OnClickListener{
		public void onClick(View v) {
			showProgress();
			for(int i=0;i<pollGroup.getChildCount();i++){
				pollGroup.getChildAt(i).setEnabled(false);
			}
			JSONObject o=(JSONObject)v.getTag();
			Connector.voteInPoll(WallViewActivity.this, o.optInt("id"));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		// The menu appears only when the viewer wrote the post or owns the wall, when ownerID is
		// 0, or when "can_delete" was passed; returning false shows no menu.
		if(entry.userID!=Connector.uid && entry.ownerID!=Connector.uid && entry.ownerID!=0 && !getIntent().hasExtra("can_delete"))
			return false;
		getMenuInflater().inflate(R.menu.wallview, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// Every menu item leads to the same delete confirmation, and only the yes button calls
		// deletePost.
		new AlertDialog.Builder(this).setTitle(R.string.confirm).setMessage(R.string.delete_confirm).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				deletePost();
			}
		}).setNegativeButton(R.string.no, null).setIcon(android.R.drawable.ic_dialog_alert).show();
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Comment avatars are released while paused and reloaded in onResume.
		removeImages();
		imagesRemoved=true;
	}
	@Override
	public void onResume() {
		super.onResume();
		if(imagesRemoved)
			restoreImages();
		imagesRemoved=false;
	}
	
	/**
	 * Clears every row's avatar bitmap and cancels all pending loaders so none fills a view after
	 * the pause.
	 */
	public void removeImages(){
		for(int i=0;i<commentViews.size();i++){
			((ImageView)commentViews.elementAt(i).findViewById(R.id.poster_photo)).setImageBitmap(null);
		}
		for(int i=0;i<imgLoaders.size();i++){
			imgLoaders.elementAt(i).cancel();
		}
		imgLoaders.clear();
	}
	/**
	 * Reloads avatars for every row in one loader, regardless of scroll position.
	 */
	public void restoreImages(){
		ImageLoader loader=new ImageLoader();
		for(int i=0;i<commentViews.size();i++){
			View vv=commentViews.elementAt(i);
			loader.add((ImageView)vv.findViewById(R.id.poster_photo), false, 0);
		}
		loader.start();
		imgLoaders.add(loader);
	}
	
	// loads photos only for comments near the visible area, the rest get a placeholder
	public void onScrollEnd(int scrollY, int h) {
		// Row tops are relative to wall_view_scroll, so its top is added to compare them with
		// scrollY.
		int offY=findViewById(R.id.wall_view_scroll).getTop();
		ImageLoader loader=new ImageLoader();
		for(View v:commentViews){
			// A row gets the placeholder when it ends at least one screen above the view or starts
			// two screens below; with h 800 and scrollY 2000, rows ending at or above 1200 or
			// starting at 3600 or more are skipped.
			if((v.getTop()+offY<=scrollY-h && v.getTop()+v.getHeight()+offY<=scrollY-h) || v.getTop()+offY>=scrollY+h*2){
				((ImageView)v.findViewById(R.id.poster_photo)).setImageResource(R.drawable.photo_loading);
			}else{
				loader.add((ImageView)v.findViewById(R.id.poster_photo), false, 0);
			}
		}
		loader.start();
		imgLoaders.add(loader);
	}
}
