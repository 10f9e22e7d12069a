/*
 * Fills a link attachment layout with a title and a clickable link. The visible text and the
 * target are HTML-escaped, built into an anchor and parsed with Html.fromHtml. The resulting URL
 * spans are swapped for a subclass that draws without underline: white when pressed or selected, a
 * fixed color otherwise.
 */
package com.syvitix.android;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LinkAttachView extends LinearLayout{
	public LinkAttachView(Context context){
		super(context);
	}
	public LinkAttachView(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	
	private class URLSpanNoUnderline extends URLSpan{
		public URLSpanNoUnderline(String url){
			super(url);
		}
		@Override
		public void updateDrawState(TextPaint ds){
			super.updateDrawState(ds);
			ds.setUnderlineText(false);
			// Without a drawable state the colors set by super are kept.
			if(ds.drawableState==null)
				return;
			boolean sel=false;
			for(int i=0;i<ds.drawableState.length;i++){
				if(ds.drawableState[i]==android.R.attr.state_pressed || ds.drawableState[i]==android.R.attr.state_selected){
					sel=true;
					break;
				}
			}
			if(sel){
				ds.setColor(Color.WHITE);
			}else{
				ds.setColor(0xFF2B587A);
			}
		}
	}
	/**
	 * Each span is replaced over the same start and end with flags 0; the original URL is
	 * preserved.
	 */
	private Spannable stripUnderlines(Spannable s){
		URLSpan[] spans=s.getSpans(0, s.length(), URLSpan.class);
		for(URLSpan span : spans){
			int start=s.getSpanStart(span);
			int end=s.getSpanEnd(span);
			s.removeSpan(span);
			span=new URLSpanNoUnderline(span.getURL());
			s.setSpan(span, start, end, 0);
		}
		return s;
	}
	
	/**
	 * Null text or link become empty strings before escaping. The layout must already contain
	 * att_link_title and att_link_link. LinkMovementMethod makes the spans respond to taps.
	 */
	public void setData(String title, String text, String link){
		((TextView)findViewById(R.id.att_link_title)).setText(title);
		((TextView)findViewById(R.id.att_link_link)).setText(stripUnderlines((Spannable)Html.fromHtml("<a href='"+TextUtils.htmlEncode(link==null ? "" : link)+"'>"+TextUtils.htmlEncode(text==null ? "" : text)+"</a>")));
		((TextView)findViewById(R.id.att_link_link)).setMovementMethod(LinkMovementMethod.getInstance());
	}
}
