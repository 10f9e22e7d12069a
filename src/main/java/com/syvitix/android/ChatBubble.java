/*
 * Builds one chat message row: a linkified text bubble, plus an optional avatar frame placed to
 * the left of incoming messages and to the right of outgoing ones. After linkifying, the text's
 * spans are restyled. Links drop their underline, and spans in one marker color become state-aware
 * spans, so link and marker colors follow the bubble's pressed or selected state.
 * drawableStateChanged passes that state to every child view and to the attachment icons collected
 * from the text's image spans.
 */
package com.syvitix.android;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Vector;

public class ChatBubble extends LinearLayout {
	TextView txt;
	/**
	 * Filled by stripUnderlines from the text's ImageSpans, so drawableStateChanged can give these
	 * icons the bubble's state.
	 */
	Vector<Drawable> attachImgs=new Vector<Drawable>();
	public ChatBubble(Context context, CharSequence text, boolean outgoing, boolean photo) {
		super(context);
		txt=new TextView(context);
		setGravity(outgoing ? Gravity.RIGHT : Gravity.LEFT);
		txt.setTextColor(getResources().getColorStateList(R.color.main_text));
		txt.setLinkTextColor(0xFF2B587A);
		txt.setHighlightColor(0x802B587A);
		txt.setBackgroundResource(outgoing ? R.drawable.chat_bubble_2 : R.drawable.chat_bubble_1);
		txt.setText(text);
		txt.setFocusable(true);
		txt.setSelectAllOnFocus(true);
		
		
		LinearLayout.LayoutParams bp=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// A weight of 1 lets the text column take the width left over next to the avatar frame.
		bp.weight=1;
		Linkify.addLinks(txt, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
		// Removes the link movement method that Linkify installs, so the TextView does not handle
		// link taps itself.
		txt.setMovementMethod(null);
		// The cast fails if the text isn't spannable; the exception is swallowed and the default
		// link styling stays.
		try{
			stripUnderlines((Spannable)txt.getText());
		}catch(Exception x){}
		setOrientation(HORIZONTAL);
		setGravity(outgoing ? Gravity.RIGHT : Gravity.LEFT);
		
		FrameLayout ph=null;
		if(photo){
			// The avatar is 33.4 units square after scaling and rounding; at a density of 1.5 that
			// is 50.1, rounded to 50 pixels.
			int s=Math.round(33.4f*Connector.displayDensity);
			ph=new FrameLayout(context);
			ImageView r=new ImageView(context);
			r.setLayoutParams(new FrameLayout.LayoutParams(s, s));
			// The photo view gets id 1 so it can be found later to show the user's picture; the
			// mask image is stacked on top of it in the same frame.
			r.setId(1);
			ph.addView(r);
			ImageView m=new ImageView(context);
			m.setLayoutParams(new FrameLayout.LayoutParams(s, s));
			m.setImageResource(R.drawable.chat_photo_mask);
			ph.addView(m);
			// The 7-unit gap goes only on the side that faces the bubble: left for incoming, right
			// for outgoing.
			ph.setPadding(!outgoing ? (int)(7*Connector.displayDensity) : 0, 0, outgoing ? (int)(7*Connector.displayDensity) : 0, 0);
			LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.gravity=Gravity.BOTTOM;
			ph.setLayoutParams(lp);
		}
		// Adding order sets the layout: incoming rows add the avatar before the bubble, outgoing
		// rows add it after.
		if(ph!=null && !outgoing)
			addView(ph);
		FrameLayout p=new FrameLayout(context);
		FrameLayout.LayoutParams pp=new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		pp.gravity=outgoing ? Gravity.RIGHT : Gravity.LEFT;
		p.addView(txt, pp);
		addView(p, bp);
		if(ph!=null && outgoing)
			addView(ph);
		// The 20-unit side padding goes on the side away from the message's own alignment, so
		// bubbles never reach the far edge; there are also 5 units above and below.
		setPadding(outgoing ? (int)(20*Connector.displayDensity) : 0, (int)(5*Connector.displayDensity), !outgoing ? (int)(20*Connector.displayDensity) : 0, (int)(5*Connector.displayDensity));
	}
	
	/**
	 * Walks the whole view tree under grp, setting every descendant's pressed state to the same
	 * value.
	 */
	private void setStateOnGroup(ViewGroup grp, boolean isSelected){
		for(int j=0;j<grp.getChildCount();j++){
			View v=grp.getChildAt(j);
			v.setPressed(isSelected);
			if(v instanceof ViewGroup)
				setStateOnGroup((ViewGroup)v, isSelected);
		}
		
	}
	
	/**
	 * Turns an image source of 1 to 4 into the audio, video, photo or document attachment icon.
	 * Its bounds are set to its natural size, because an ImageSpan draws nothing without bounds.
	 */
	public static class ImgGetter implements Html.ImageGetter{

		public Drawable getDrawable(String source) {
			Drawable d=null;
			int type=Integer.parseInt(source);
			switch(type){
			case 1:
				d=Connector.res.getDrawable(R.drawable.ic_msg_attach_audio);
				break;
			case 2:
				d=Connector.res.getDrawable(R.drawable.ic_msg_attach_video);
				break;
			case 3:
				d=Connector.res.getDrawable(R.drawable.ic_msg_attach_photo);
				break;
			case 4:
				d=Connector.res.getDrawable(R.drawable.ic_msg_attach_doc);
				break;
			}
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			
			return d;
		}
		
	}
	
	/**
	 * Makes three passes over the text. It swaps each URLSpan for an unstyled copy over the same
	 * range, collects the drawable of each ImageSpan, and replaces only the color spans whose
	 * color is exactly 0xFF00FF00 with a StateColorSpan.
	 */
	private Spannable stripUnderlines(Spannable s) {
        URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
        for (URLSpan span: spans) {
            int start = s.getSpanStart(span);
            int end = s.getSpanEnd(span);
            s.removeSpan(span);
            // The span is removed and a new one is set over the same start and end, because a
            // span's drawing can't be changed in place.
            span = new URLSpanNoUnderline(span.getURL());
            s.setSpan(span, start, end, 0);
        }
        ImageSpan[] spans2 = s.getSpans(0, s.length(), ImageSpan.class);
        for (ImageSpan span: spans2) {
            int start = s.getSpanStart(span);
            int end = s.getSpanEnd(span);
            Log.d("vk", ""+span.getDrawable());
            attachImgs.add(span.getDrawable());
        }
        ForegroundColorSpan[] spans3 = s.getSpans(0, s.length(), ForegroundColorSpan.class);
        for (ForegroundColorSpan span: spans3) {
        	if(span.getForegroundColor()==0xFF00FF00){
	            int start = s.getSpanStart(span);
	            int end = s.getSpanEnd(span);
	            s.removeSpan(span);
	            span = new StateColorSpan(span.getForegroundColor());
	            s.setSpan(span, start, end, 0);
        	}
        }
        return s;
    }
	
	/**
	 * A non-static inner class, so isPressed and isSelected refer to the enclosing bubble. It
	 * draws white while the bubble is pressed or selected and the link color otherwise, with no
	 * underline.
	 */
	private class StateColorSpan extends ForegroundColorSpan{

		public StateColorSpan(int color) {
			super(color);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			ds.setUnderlineText(false);
			// The color is switched only when the paint carries drawable state; otherwise the
			// span's own color from super is kept.
			if(ds.drawableState!=null){
				if(isPressed() || isSelected())
					ds.setColor(0xFFFFFFFF);
				else
					ds.setColor(0xFF2B587A);
			}
		}
		
	
	}
	
	/**
	 * Same coloring as StateColorSpan, but it keeps the URL, so link ranges stay links.
	 */
	private class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String url) {
            super(url);
        }
        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
            if(ds.drawableState!=null){
				if(isPressed() || isSelected())
					ds.setColor(0xFFFFFFFF);
				else
					ds.setColor(0xFF2B587A);
			}
        }
    }

	@Override
	protected void drawableStateChanged() {
		// The bubble counts as active when pressed or selected; each attachment drawable gets the
		// bubble's full drawable state so its icon matches.
		setStateOnGroup(this, isPressed() || isSelected());
		for(int i=0;i<attachImgs.size();i++){
			attachImgs.elementAt(i).setState(getDrawableState());
		}
	}

}
