/*
 * Plain holder with no methods; the code that uses it sets and reads its public fields directly.
 */
package com.syvitix.android.api;

import com.syvitix.android.UserProfile;

/**
 * Filled by FriendsGetRequests. mutualFriends is null when there are none. state is 0 pending,
 * 1 in progress, 2 accepted, 3 declined.
 */
public class FriendRequest {
	public UserProfile profile;
	public String message, info;
	public UserProfile[] mutualFriends;
	public int numMutualFriends, state;
}
