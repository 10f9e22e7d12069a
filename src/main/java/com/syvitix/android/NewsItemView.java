/*
 * Renders one news-feed entry inside a RelativeLayout whose child views come from the layout this
 * class is inflated with. setData copies the entry's name, text, retweet marker, counters and date
 * into those children. It also builds at most one attachment or geo view, plus an optional
 * last-comment preview, inside post_attach_container. Image views only carry their URL as a tag;
 * removeImages and addToLoader then move them between placeholder state and an ImageLoader, with
 * the imgRemoved flag keeping the two calls alternating. updateDate and updateLikes refresh text
 * from the stored entry and need setData to have run first.
 */
package com.syvitix.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class NewsItemView extends RelativeLayout {

	public NewsItemView(Context context) {
		super(context);
	}
	
	public NewsItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Keeps URLSpan's click handling but draws links without underline. The text turns white while
	 * the drawable state holds pressed or selected, and uses the fixed link colour otherwise.
	 */
	private class URLSpanNoUnderline extends URLSpan {
		public URLSpanNoUnderline(String url) {
			super(url);
		}
		@Override public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			ds.setUnderlineText(false);
			// With no drawable state the colour set by super.updateDrawState is kept.
			if(ds.drawableState!=null){
				boolean selected=false;
				for(int i=0;i<ds.drawableState.length;i++){
					if(ds.drawableState[i]==android.R.attr.state_pressed)
						selected=true;
					if(ds.drawableState[i]==android.R.attr.state_selected)
						selected=true;
				}
				if(selected){
					ds.setColor(Color.WHITE);
					return;
				}
				ds.setColor(0xff2b587a);
			}
		}
	}

	/**
	 * Replaces every URLSpan with a URLSpanNoUnderline covering the same start and end, mutating s
	 * in place and returning it. The new span is set with flags 0, so the old span's flags are not
	 * carried over.
	 */
	private Spannable stripUnderlines(Spannable s) {
		URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
		for (URLSpan span : spans) {
			int start = s.getSpanStart(span);
			int end = s.getSpanEnd(span);
			s.removeSpan(span);
			// The removed span still holds its URL, so reading it after removeSpan is fine.
			span = new URLSpanNoUnderline(span.getURL());
			s.setSpan(span, start, end, 0);
		}
		return s;
	}

	/**
	 * Runs only while imgRemoved is true, then clears it so repeated calls do not enqueue the same
	 * views twice. user_photo is assumed present, and the others are added only if this entry
	 * created them. Id 1 is the photo attachment from setData, the only one passed true.
	 */
	public void addToLoader(ImageLoader loader){
		if(imgRemoved){
			loader.add((ImageView)findViewById(R.id.user_photo), false, 0);
			if(findViewById(1)!=null)
				loader.add((ImageView)findViewById(1), true, 0);
			if(findViewById(R.id.video_preview)!=null)
				loader.add((ImageView)findViewById(R.id.video_preview), false, 0);
			if(findViewById(R.id.ncomm_photo)!=null)
				loader.add((ImageView)findViewById(R.id.ncomm_photo), false, 0);
			imgRemoved=false;
		}
	}
	
	/**
	 * Reverse of addToLoader: puts placeholders or null bitmaps back and sets imgRemoved so the
	 * next addToLoader reloads them.
	 */
	public void removeImages(){
		if(!imgRemoved){
			imgRemoved=true;
			((ImageView)findViewById(R.id.user_photo)).setImageResource(R.drawable.photo_loading);
			if(findViewById(1)!=null){
				View v=findViewById(1);
				// Pins the photo to its current on-screen size so clearing the bitmap does not
				// make the row change height.
				v.setLayoutParams(new LinearLayout.LayoutParams(v.getWidth(), v.getHeight()));
				((ImageView)v).setImageBitmap(null);
			}
			if(findViewById(R.id.video_preview)!=null)
				((ImageView)findViewById(R.id.video_preview)).setImageBitmap(null);
			if(findViewById(R.id.ncomm_photo)!=null)
				((ImageView)findViewById(R.id.ncomm_photo)).setImageResource(R.drawable.photo_loading);
		}
	}
	
	NewsEntry e=null;
	public boolean showDateAgo=true;
	String dateAgoText="";
	/**
	 * Copy of e.numLikes as of the last setData or updateLikes.
	 */
	int nlikes=0;
	/**
	 * May be called once per view, because a second call throws IllegalStateException. It mutates
	 * the entry itself: a null userName becomes "DELETED".
	 */
	public void setData(NewsEntry e){
		if(this.e!=null)
			throw new IllegalStateException();
		this.e=e;
		if(this.e.userName==null){
			this.e.userName="DELETED";
		}
		((TextView)findViewById(R.id.poster_name_view)).setText(this.e.userName);
		findViewById(R.id.user_photo).setTag(this.e.userPhotoURL);
		
		if(this.e.isRetweet){
			findViewById(R.id.post_retweet_icon).setVisibility(View.VISIBLE);
			findViewById(R.id.post_retweet_name).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.post_retweet_name)).setText(this.e.retweetUserName);
		}
		
		if(this.e.grayColor)
			((TextView)findViewById(R.id.post_view)).setTextColor(getResources().getColorStateList(R.color.hint));
		
		// Newlines become <br> so Html.fromHtml keeps the line breaks. Text over 280 chars is cut,
		// so a 300-char post shows its first 280 chars plus "...". The cast relies on fromHtml
		// returning a Spannable.
		if(this.e.text.length()<=280)
			((TextView)findViewById(R.id.post_view)).setText(stripUnderlines((Spannable)Html.fromHtml(this.e.text.replace("\n", "<br>"))));
		else
			((TextView)findViewById(R.id.post_view)).setText(stripUnderlines((Spannable)Html.fromHtml(this.e.text.substring(0, 280).replace("\n", "<br>")+"...")));
		nlikes=e.numLikes;
		// Checked after setText, so an empty post still gets an empty span and is then hidden.
		if(this.e.text.length()==0)
			findViewById(R.id.post_view).setVisibility(View.GONE);
		
		// Exactly one branch runs. Types 1, 6 and 8 give a photo, 3 audio, 2 video and 5 a link
		// card. Any other positive type except 7 gives an icon line, and geo data shows only when
		// none of these match.
		if(this.e.attachType==1 || this.e.attachType==6 || this.e.attachType==8){
			ImageView iv=new ImageView(getContext());
			iv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 100));
			iv.setTag(this.e.attachData.get("src"));
			// The fixed id 1 is how addToLoader and removeImages find this view later.
			iv.setId(1);
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			iv.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					Intent pv=new Intent(getContext(), PhotoViewerActivity.class);
					pv.putExtra("photo", NewsItemView.this.e.attachData.get("src_big"));
					getContext().startActivity(pv);
				}
			});
			((ViewGroup)findViewById(R.id.post_attach_container)).addView(iv);
			findViewById(R.id.post_attach_container).setVisibility(View.VISIBLE);
		}
		else if(this.e.attachType==3){
			AudioAttachView v=(AudioAttachView)View.inflate(getContext(), R.layout.attach_audio, null);
			v.eToReturn=this.e;
			// parseInt throws NumberFormatException if "duration" is missing or not numeric.
			v.setData(this.e.attachData.get("performer"), this.e.attachData.get("title"), this.e.attachData, Integer.parseInt(this.e.attachData.get("duration")));
			((ViewGroup)findViewById(R.id.post_attach_container)).addView(v);
			v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			findViewById(R.id.post_attach_container).setVisibility(View.VISIBLE);
		}
		else if(this.e.attachType==2){
			VideoAttachView v=(VideoAttachView)View.inflate(getContext(), R.layout.attach_video, null);
			// The video id joins owner and vid, so owner_id "5" and vid "12" give "5_12".
			v.vid=this.e.attachData.get("owner_id")+"_"+this.e.attachData.get("vid");
			v.vtitle=this.e.attachData.get("title");
			v.findViewById(R.id.video_preview).setTag(this.e.attachData.get("image"));
			((ViewGroup)findViewById(R.id.post_attach_container)).addView(v);
			findViewById(R.id.post_attach_container).setVisibility(View.VISIBLE);
		}
		else if(this.e.attachType==5){
			LinkAttachView v=(LinkAttachView)View.inflate(getContext(), R.layout.attach_link, null);
			v.setData(Connector.replaceHTML(this.e.attachData.get("title")), this.e.attachTitle, this.e.attachData.get("url"));
			((ViewGroup)findViewById(R.id.post_attach_container)).addView(v);
			findViewById(R.id.post_attach_container).setVisibility(View.VISIBLE);
		}
		else if(this.e.attachType>0 && this.e.attachType!=7){
			ExTextView textView=new ExTextView(getContext());
			LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			textView.setMovementMethod(new LinkMovementMethod());
			textView.setTextColor(getResources().getColorStateList(R.color.hint));
			textView.setLinkTextColor(getResources().getColorStateList(R.color.link));
			textView.setSingleLine(true);
			textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			textView.setDuplicateParentStateEnabled(true);
			// 3 dp top margin converted to pixels: at density 2.0 it is 6 px.
			params.topMargin=(int)(3*Connector.displayDensity);
			textView.setLayoutParams(params);
			((ViewGroup)findViewById(R.id.post_attach_container)).addView(textView);
			
			findViewById(R.id.post_attach_container).setVisibility(View.VISIBLE);
			
			// Only types 4 and 9 reach a known icon here, and any other type leaves icon at 0.
			int icon=0;
			switch (this.e.attachType) {
			case 4:
				icon=R.drawable.ic_poll;
				break;
			case 5:
				icon=R.drawable.ic_link;
				break;
			case 9:
				icon=R.drawable.ic_doc;
				break;
			}
			// The drawable resource id is written as the img src number.
			textView.setHTML("<img src='"+icon+"'/> "+this.e.attachTitle);
		}
		else if(this.e.geoData!=null){
			ExTextView textView=new ExTextView(getContext());
			LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			textView.setMovementMethod(new LinkMovementMethod());
			textView.setTextColor(getResources().getColorStateList(R.color.hint));
			textView.setLinkTextColor(getResources().getColorStateList(R.color.link));
			textView.setSingleLine(true);
			textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			textView.setDuplicateParentStateEnabled(true);
			params.topMargin=(int)(3*Connector.displayDensity);
			textView.setLayoutParams(params);
			((ViewGroup)findViewById(R.id.post_attach_container)).addView(textView);
			
			findViewById(R.id.post_attach_container).setVisibility(View.VISIBLE);
			
			textView.setHTML("<img src='"+R.drawable.ic_geo+"'/> "+this.e.geoData.optJSONObject("place").optString("title"));
		}
		
		// Zero counts leave the layout's default text and icon visibility, unlike updateLikes,
		// which clears them.
		if(this.e.numComments>0){
			((TextView)findViewById(R.id.post_comments)).setText(this.e.numComments+"");
			findViewById(R.id.post_comments_icon).setVisibility(View.VISIBLE);
		}
		if(this.e.numLikes>0){
			((TextView)findViewById(R.id.post_likes)).setText(this.e.numLikes+"");
			findViewById(R.id.post_likes_icon).setVisibility(View.VISIBLE);
		}
		// showDateAgo must be set before setData. dateAgoText is cached so updateDate can skip
		// unchanged text, and it stays "" when the absolute time is shown.
		if(showDateAgo){
			((TextView)findViewById(R.id.post_info_view)).setText(dateAgoText=Connector.formatDateAgo(this.e.time_l, getResources()));
		}else{
			((TextView)findViewById(R.id.post_info_view)).setText(this.e.time);
		}
		
		if(this.e.lastComment!=null){
			View comm=View.inflate(getContext(), R.layout.ncomment, null);
			comm.setBackgroundDrawable(null);
			comm.setClickable(false);
			comm.setFocusable(false);
			((TextView)comm.findViewById(R.id.ncomm_comment)).setText(Connector.replaceHTML(this.e.lastComment).replaceAll("\\[id(\\d+)\\|([^\\]]+)\\]", "$2"));
			((TextView)comm.findViewById(R.id.ncomm_user)).setText(this.e.lastCommentUserName);
			comm.findViewById(R.id.ncomm_photo).setTag(this.e.lastCommentUserPhoto);
			// Only the left padding is zeroed, and the other sides are kept.
			comm.setPadding(0, comm.getPaddingTop(), comm.getPaddingRight(), comm.getPaddingBottom());
			((ViewGroup)findViewById(R.id.post_attach_container)).addView(comm);
			findViewById(R.id.post_attach_container).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.ncomm_ntext)).setText(Connector.langPlural(R.array.ncomments_last, this.e.numComments, getResources()));
		}
	}
	
	/**
	 * Recomputes the relative date and touches the TextView only when the string differs from the
	 * cached one.
	 */
	public void updateDate(){
		String d=Connector.formatDateAgo(e.time_l, getResources());
		if(!dateAgoText.equals(d)){
			((TextView)findViewById(R.id.post_info_view)).setText(d);
			dateAgoText=d;
		}
	}
	
	/**
	 * Re-reads e.numLikes, which may have changed since setData. It shows the count and icon when
	 * positive and clears and hides them otherwise.
	 */
	public void updateLikes(){
		if(e.numLikes>0){
			((TextView)findViewById(R.id.post_likes)).setText(e.numLikes+"");
			findViewById(R.id.post_likes_icon).setVisibility(View.VISIBLE);
		}else{
			((TextView)findViewById(R.id.post_likes)).setText("");
			findViewById(R.id.post_likes_icon).setVisibility(View.GONE);
		}
		nlikes=e.numLikes;
	}
	
	
	/**
	 * Starts true, so the first addToLoader after setData enqueues every image.
	 */
	boolean imgRemoved=true;
}
