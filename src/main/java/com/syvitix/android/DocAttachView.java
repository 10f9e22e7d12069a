/*
 * Row for a document attachment. setData stores the url and fills in the title and a size
 * formatted by Connector.formatFileSize, and a tap hands the stored url to an ACTION_VIEW intent.
 */
package com.syvitix.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Document attachment (layout attach_doc): title and size; a tap opens the url.
 */
public class DocAttachView extends LinearLayout implements View.OnClickListener {
	private String url;

	public DocAttachView(Context context, AttributeSet attrs){
		super(context, attrs);
		setOnClickListener(this);
	}

	public void setData(String title, String url, int size){
		this.url=url;
		((TextView)findViewById(R.id.att_doc_title)).setText(title);
		((TextView)findViewById(R.id.att_doc_size)).setText(Connector.formatFileSize(size, getResources()));
	}

	public void onClick(View v){
		// No target activity is named; the system picks a handler from the url.
		getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
