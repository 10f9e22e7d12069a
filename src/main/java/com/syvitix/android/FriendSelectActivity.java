/*
 * Lists every friend in Connector.friends as rows in a scrolling vertical layout. Tapping a row
 * returns that friend's profile to the caller under "profile" with RESULT_OK and closes the
 * activity.
 */
package com.syvitix.android;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class FriendSelectActivity extends CustomTitleActivity implements View.OnClickListener{
	LinearLayout layout;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ScrollView sv=new ScrollView(this);
		sv.setBackgroundColor(Color.WHITE);
		layout=new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		sv.addView(layout);
		setContentView(sv);
		// Each photo view is queued with its URL in its tag, and the loader starts only after all
		// rows have been added.
		ImageLoader imgLoader=new ImageLoader();
		for(int i=0;i<Connector.friends.size();i++){
			View v=View.inflate(this, R.layout.friend_list_item, null);
			// The first row uses its own highlight background, and the rest share another.
			v.setBackgroundResource(i==0 ? R.drawable.highlight_first : R.drawable.highlight);
			ImageView iv=(ImageView)v.findViewById(R.id.flist_item_photo);
			iv.setTag(Connector.friends.elementAt(i).photo);
			((TextView) v.findViewById(R.id.flist_item_text)).setText(Connector.friends.elementAt(i).fullName);
			imgLoader.add(iv, false, 0);
			// The row's tag carries its profile so onClick can return it without a lookup.
			v.setTag(Connector.friends.elementAt(i));
			v.setOnClickListener(this);
			layout.addView(v);
		}
		imgLoader.start();
	}
	@Override
	public void onClick(View v) {
		Intent intent=new Intent();
		intent.putExtra("profile", (UserProfile)v.getTag());
		setResult(RESULT_OK, intent);
		finish();
	}
}
