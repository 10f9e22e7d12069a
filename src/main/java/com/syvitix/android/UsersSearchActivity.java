/*
 * Shows a screen whose whole content is a SearchUsersView created in onCreate.
 */
package com.syvitix.android;

import android.os.Bundle;

public class UsersSearchActivity extends CustomTitleActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(new SearchUsersView(this));
	}
}
