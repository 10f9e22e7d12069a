/*
 * Row above a post's comments whose text and spinner are set by callers. Both methods look up
 * child views, so call them only after the layout's children exist.
 */
package com.syvitix.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * "Show all N comments" row above the comments of a post (layout load_more_comments).
 */
public class LoadMoreCommentsView extends LinearLayout {
	public LoadMoreCommentsView(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	public void showProgress(boolean show){
		findViewById(R.id.loadmore_progress).setVisibility(show ? VISIBLE : GONE);
	}

	public void setNumComments(int n){
		((TextView)findViewById(R.id.loadmore_text)).setText(Connector.langPlural(R.array.wallview_comments, n, getResources()));
	}
}
