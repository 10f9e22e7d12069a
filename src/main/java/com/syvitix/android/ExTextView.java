/*
 * TextView variant that renders an HTML string. An inner ImageGetter resolves img tags to drawable
 * resources, so inline icons are embedded by resource id.
 */
package com.syvitix.android;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that shows HTML. Links become URLSpans, which are clickable once a LinkMovementMethod
 * is set.
 */
public class ExTextView extends TextView {
	public ExTextView(Context context){
		super(context);
	}
	public ExTextView(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	public void setHTML(String html){
		setText(Html.fromHtml(html, new ResImageGetter(), null));
	}

	/**
	 * An img src is a drawable resource id written in decimal. 0 gives an empty drawable, since
	 * null would make Html show its placeholder image.
	 */
	private class ResImageGetter implements Html.ImageGetter{
		public Drawable getDrawable(String src){
			// A src that is not a decimal integer throws NumberFormatException out of setHTML.
			int id=Integer.parseInt(src);
			if(id==0)
				return new ColorDrawable(0);
			Drawable d=getResources().getDrawable(id);
			// Html draws an image only within its bounds, so the bounds are set to the drawable's
			// own size.
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			return d;
		}
	}
}
