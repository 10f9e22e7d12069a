/*
 * Shows a photo thumbnail whose URL is stored as the ImageView's tag and is loaded by ImageLoader
 * from a posted task, and when a big URL is given, a tap opens PhotoViewerActivity with it.
 */
package com.syvitix.android;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class PhotoAttachView extends LinearLayout {
	public PhotoAttachView(Context context, AttributeSet atts){
		super(context, atts);
	}
	
	public PhotoAttachView(final Context context, String thumb, final String big){
		super(context);
		final ImageView photo=new ImageView(context);
		photo.setTag(thumb);
		// Without a big URL the thumbnail gets no click handler.
		if(big!=null){
			photo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent=new Intent(context, PhotoViewerActivity.class);
					intent.putExtra("photo", big);
					context.startActivity(intent);
				}
			});
		}
		photo.post(new Runnable() {
			@Override
			public void run() {
				new ImageLoader().add(photo, true, 0L).start();
			}
		});
		addView(photo);
	}
}
