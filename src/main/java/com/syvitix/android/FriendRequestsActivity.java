/*
 * Shows a FriendRequestsView as the screen content and starts its data load at once. It also adds
 * a title-bar add button that opens UsersSearchActivity to find users.
 */
package com.syvitix.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class FriendRequestsActivity extends CustomTitleActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		FriendRequestsView view=new FriendRequestsView(this);
		setContentView(view);
		
		view.loadData();
		
		TitleBarButton add=new TitleBarButton(this, null, R.drawable.ic_add);
		addViewAtRight(add);
		add.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent=new Intent(FriendRequestsActivity.this, UsersSearchActivity.class);
				startActivity(intent);
			}
		});
	}
}
